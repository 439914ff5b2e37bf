/*
 * Stands for one USB serial board tied to a Polpo. The constructor takes the driver's first port.
 * connect opens that port at 115200 baud, 8 data bits, 1 stop bit and no parity, then runs a
 * SonicSerial reader and writer on its own thread. Without USB permission, connect only asks for
 * it and returns, so it must be called again once permission is granted. clearMessages does
 * nothing until a SonicSerial exists, and close shuts the port and tells the serial loop to leave.
 */
package com.quareria.cart;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;

class Sonic {
	
	public boolean hasLock;
	public long lastTimeGotChar;
	public boolean connected;
	public int gotBoardsWeight=0;
	public int statusDoorIsOpen;
	public boolean scaling_mode_started;
	public boolean changed;
	public boolean sendWeightsNow;
	public boolean gotStatus;
	private boolean auto_offset_sent;
	public boolean gotVersion;
	public boolean repeatIsOK;
	boolean receivedAck; 
	public int firmware;
	public boolean alertSent;
	public int serial;
	public Hashtable<Integer,Shelf> shelvesHash=new Hashtable<Integer,Shelf>();
	public int index;
	public Polpo polpo;
	private Thread serialPortThread;
	private Thread serialSenderThread;
	public UsbManager usbManager;
	public int id;
	BoardMessage lastMessage=new BoardMessage(0);
	public UsbDeviceConnection connection;
	public UsbSerialDriver driver;
	public UsbSerialPort port;
	public String ftdi_serial;
	private BusinessLogic logic;
	SonicSerial serialPort;
	Object serialSenderLock;
	private Timer tasktimer2;
	String value="";
	public float carinoTemp=-1000;
	public float polpoTemp=-1000;
	public float probeTemp=-1000;
	private int calc;
	public int firstTimeSDI=0;
	public int weightReadCount;

	public Sonic(Polpo polpo, BusinessLogic logic, UsbSerialDriver driver, String ftdi_serial) 
	{
		this.driver=driver;
		this.polpo=polpo;
		this.usbManager=logic.mymain.usbManager;
		this.logic=logic;
		if(driver!=null && driver.getPorts()!=null)
			port=driver.getPorts().get(0);
		this.ftdi_serial=ftdi_serial;
		serialSenderLock=new Object();
		// serial comes from BusinessLogic, not from the board itself.
		this.serial=logic.serial;
	}
		
	public void connect()
	{
		if(port!=null)
		{
			try 
			{
				
				UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
				if(connection==null)
				{
					// No access yet: ask the user for USB permission
					PendingIntent pendingIntent = PendingIntent.getBroadcast(logic.mymain, 0, new Intent("com.quareria.cart.USB_PERMISSION"), 0);
					usbManager.requestPermission(driver.getDevice(), pendingIntent);
				}
				else
				{
					port.open(connection);
					port.setParameters(115200, 8, 1, 0);
					serialPort=new SonicSerial(logic, port,this);
					// When systemIsExising is set, the port stays open but no reader thread starts
					// and connected stays false.
					if(!logic.systemIsExising)
					{
						serialPortThread=new Thread(serialPort);
						serialPortThread.start();
						connected=true;
					} 
				}
				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};

	public void clearMessages(MessageType type, int serial) 
	{
		if(serialPort!=null)
			serialPort.clearMessages(type, serial);
	}

	public void close()
	{
		try {
			port.close();
			// port.close runs first, so an IOException there skips serialPort.exit, and the serial
			// loop keeps running.
			serialPort.exit(2);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void start() 
	{
		connect();
		set_board();
	}

	public void set_board() 
	{
	}
}

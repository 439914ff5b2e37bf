/*
 * Represents one USB serial board and the shelves attached to it. start() runs connect(), which
 * opens the driver's first port at 115200 baud, 8 data bits, 1 stop bit and no parity, wraps it in
 * a PolpoSerial and runs that on its own thread; start() then calls set_board(), which queues the
 * startup commands through logic.sendLines. addMessage and clearMessages work on the PolpoSerial's
 * allMessages list and lock on that list, as the reader/sender thread does; neither changes the
 * list while no PolpoSerial exists. startEmulator instead feeds logic.AnalyzeValue from a timer,
 * using status lines built from shelvesHash.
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
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class Polpo {
    public int index;
    public int id;
	public int gotBoardsWeight;
	public UsbSerialDriver driver;
	public UsbSerialPort port;
	private BusinessLogic logic;
	public boolean sendWeightsNow;

	public int serial;
	public String ftdi_serial;
	public boolean connected;
	public boolean gotVersion;

	public boolean scaling_mode_started;
	public int firmware;

	private boolean auto_offset_sent;
	public boolean gotStatus;
	private int calc;
	public boolean alertSent;
	public int statusDoorIsOpen;
	PolpoSerial serialPort;

	private Thread serialPortThread;
	private Thread serialSenderThread;
	public UsbDeviceConnection connection;
	public boolean hasLock;
	public boolean changed;
	public int weightReadCount;
	public int [][] healthtest = new int[16][150];
	public int [] lastWeight = new int[16];
	public int doHealthTestCount;
	public int [][] avgs = new int[16][3];
	public int [] avg = new int[16];
	public boolean repeatIsOK;
	public UsbManager usbManager;
	public int currentHealthOffset=20;

	/**
	 * Only the driver's first port is used; with a null driver, port stays null and connect() does
	 * nothing. serial is copied once from logic.serial, so later changes there are not seen here.
	 */
	public Polpo(BusinessLogic logic, UsbSerialDriver driver, String ftdi_serial) {
		super();
		this.driver = driver;
		this.usbManager=logic.mymain.usbManager;
		this.logic=logic;
		if(driver!=null&&driver.getPorts()!=null) {
			this.port = driver.getPorts().get(0);
		}
		this.ftdi_serial=ftdi_serial;
		serialSenderLock=new Object();
		serial=logic.serial;
	}

	public void connect() {
		if (this.port!=null)
		{
			try
			{
				// openDevice returns null when the app has no USB permission yet. connected then
				// stays false, so connect() must be called again once permission is granted.
				UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
				if(connection==null) {
					// No access yet: ask the user for USB permission and try again later
					PendingIntent pi = PendingIntent.getBroadcast(
							logic.mymain,
							0,
							new Intent("com.quareria.cart.USB_PERMISSION"),
							0);
					usbManager.requestPermission(
							this.driver.getDevice(), pi);
					return;
				}
			this.port.open(connection);
			this.port.setParameters(115200, 8, 1, 0/*UsbSerialPort.PARITY_NONE*/);
			serialPort = new PolpoSerial(logic,port,this);
			
			// While the system is exiting, the PolpoSerial is still built and assigned, but its
			// thread is not started and connected stays false.
			if(!logic.systemIsExising) {
			    serialPortThread=new Thread(serialPort);	
			    serialPortThread.start();
			    connected=true;
			}		
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * The commands are queued in this order on each call. autooffsetOff goes out only on the first
	 * call for this Polpo, because auto_offset_sent is never reset.
	 */
	public void set_board() {
		logic.sendLines("monitorOn", this,1);
		logic.sendLines("live", this,1);
		logic.sendLines("livetimer", this,1);
		logic.sendLines("autoCalibrateOff", this,1);
		logic.sendLines("diffOff", this,1,true);
		logic.sendLines("version", this,1);
		logic.sendLines("door", this,1);
		if(!auto_offset_sent) {
			auto_offset_sent=true;
			logic.sendLines("autooffsetOff", this,1);
		}
	}

	public void clearMessages(MessageType statusPolling, int board) {
		if (this.serialPort!=null)
		{
		    this.serialPort.clearMessages(statusPolling,board);
		}
	}

	

	public void addMessage(BoardMessage message,boolean bottom) {
		int size=0;
		if(serialPort!=null) {
			size=serialPort.allMessages.size();
		}
		
		// Above 2000 queued messages, the app logs, emails an alert and calls doExit, and the new
		// message is not queued.
		if(size>2000) {
			logic.log("Send Lines - Messages queue is larger then 200 messages, exiting!");
			logic.email_alert("QuareRia Messages "+logic.domain+" "+logic.location_name, "System "+serial+ " Send Lines - Messages queue is larger then 200 messages, exiting!",16);
			logic.doExit("2000 lines");
			return;
		}
		logic.log("Adding Lines to board "+this.ftdi_serial+": "+message.id+" "+size+" "+message.message);
		if(serialPort!=null) {
			// Locks the list itself, the same monitor PolpoSerial holds when it takes the head of
			// the queue or requeues a glyph.
			synchronized (serialPort.allMessages) {
			if (bottom&&serialPort.allMessages.size()>0) {
				serialPort.allMessages.add(message);
			}
			else {
				serialPort.allMessages.add(message);
			}
			}
		}
	}

	public void close() {
		try {
			// If port.close() throws, exit(2) is skipped and the reader thread's leave flag stays
			// unset.
			port.close();
			serialPort.exit(2);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void start() {
		connect();
		set_board();//send startup
	}

	private Timer tasktimer2;

	Object serialSenderLock;
	
	// Feeds fake status lines built from the shelves' demo weights every two seconds
	public void startEmulator() {
		// A second call returns here, so each Polpo runs at most one emulator timer.
		if (tasktimer2 != null) {
			return;
		}
		tasktimer2 = new Timer();
		try {
			
			final Polpo polpo=this;
			tasktimer2.schedule(new TimerTask() {
				public void run() {
					// Each tick holds the logic lock, the same object PolpoSerial locks around
					// AnalyzeValue, so emulated and real lines are never analysed at the same
					// time.
					synchronized(polpo.logic) {
					// Each debug flag is one-shot and is cleared as it is consumed. Take1 and
					// Take2 adjust every shelf on port 1; the other flags stop at the first
					// matching shelf in Hashtable iteration order.
					if(polpo.logic.debugModeTake1) {
						polpo.logic.debugModeTake1=false;
		    			Iterator<Map.Entry<Integer, Shelf>> iter2 = polpo.shelvesHash.entrySet().iterator();
		    			while(iter2.hasNext()) {
							Map.Entry<Integer,Shelf> r=iter2.next();
							Shelf shlf=(Shelf) r.getValue();
							if(shlf.port==1) {
							    shlf.demo_items_weight-=20;
							}
		    			}
					}
					if(polpo.logic.debugModeTake2) {
						polpo.logic.debugModeTake2=false;
		    			Iterator<Map.Entry<Integer, Shelf>> iter2 = polpo.shelvesHash.entrySet().iterator();
		    			while(iter2.hasNext()) {
							Map.Entry<Integer,Shelf> r=iter2.next();
							Shelf shlf=(Shelf) r.getValue();
							if(shlf.port==1) {
							    shlf.demo_items_weight-=40;
							}
		    			}
					}

					if(polpo.logic.debugModePut1) {
						polpo.logic.debugModePut1=false;
		    			Iterator<Map.Entry<Integer, Shelf>> iter2 = polpo.shelvesHash.entrySet().iterator();
		    			while(iter2.hasNext()) {
							Map.Entry<Integer,Shelf> r=iter2.next();
							Shelf shlf=(Shelf) r.getValue();
							if(shlf.port==4) {
							    shlf.demo_items_weight+=85;
							    break;
							}
		    			}
					}
				
					if(polpo.logic.debugModePut2) {
						polpo.logic.debugModePut2=false;
		    			Iterator<Map.Entry<Integer, Shelf>> iter2 = polpo.shelvesHash.entrySet().iterator();
		    			while(iter2.hasNext()) {
							Map.Entry<Integer,Shelf> r=iter2.next();
							Shelf shlf=(Shelf) r.getValue();
							if(shlf.port==2) {
							    shlf.demo_items_weight+=100;
							    break;
							}
		    			}
					}
					
					if(polpo.logic.debugModePutElse) {
						polpo.logic.debugModePutElse=false;
		    			Iterator<Map.Entry<Integer, Shelf>> iter2 = polpo.shelvesHash.entrySet().iterator();
		    			while(iter2.hasNext()) {
							Map.Entry<Integer,Shelf> r=iter2.next();
							Shelf shlf=(Shelf) r.getValue();
							if(shlf.port==1) {
							    shlf.demo_items_weight+=100;
							    break;
							}
		    			}
					}

					if(polpo.logic.debugModePut16) {
						polpo.logic.debugModePut16=false;
		    			Iterator<Map.Entry<Integer, Shelf>> iter2 = polpo.shelvesHash.entrySet().iterator();
		    			while(iter2.hasNext()) {
							Map.Entry<Integer,Shelf> r=iter2.next();
							Shelf shlf=(Shelf) r.getValue();
							if(shlf.port==1) {
							    shlf.demo_items_weight+=700;
							    break;
							}
		    			}
					}
					
					if(polpo.logic.debugModeTake16) {
						polpo.logic.debugModeTake16=false;
		    			Iterator<Map.Entry<Integer, Shelf>> iter2 = polpo.shelvesHash.entrySet().iterator();
		    			while(iter2.hasNext()) {
							Map.Entry<Integer,Shelf> r=iter2.next();
							Shelf shlf=(Shelf) r.getValue();
							if(shlf.port==1) {
							    shlf.demo_items_weight-=700;
							    break;
							}
		    			}
					}

					// Builds "status," plus 16 comma-separated values for ports 1 to 16
					// (shelf.port is 1-based, hence port-1==i) and a final door flag, e.g.
					// "status,66,0,...,0,1". A port with no shelf sends 0.
					String status="status,";
					for(int i=0;i<16;i++) {
			            Iterator<Map.Entry<Integer, Shelf>> iter3 = polpo.shelvesHash.entrySet().iterator();
			            boolean found=false;
			            while(iter3.hasNext()) {
			                Map.Entry<Integer,Shelf> r2=iter3.next();
			                Shelf shlf=(Shelf) r2.getValue();
			                if(shlf.port-1==i) {
			        			// The value is clamped to 0..1023. For example, offset 140,
			        			// offset_diff 2 and demo weight 50 give (140-132)*2+50 = 66;
			        			// offset 100, offset_diff 3 and demo weight 10 give -86, which is
			        			// sent as 0.
			        			int v=(shlf.getOffset()-132)*shlf.offset_diff + shlf.demo_items_weight;
			        			if(v<0) v=0;
			        			if(v>1023) v=1023;
			                    status=status+v+",";
			                    found=true;
			                    break;
			                }
			            }
			            if(!found) status=status+"0,";//didn't find, the shelf isn't on this port..
			        }
					if(polpo.logic.doorIsOpenDebug) {	
						status=status+"1";//door
						polpo.statusDoorIsOpen=1;
					}
					else {
						status=status+"0";//door
						polpo.statusDoorIsOpen=0;
					}
		            logic.probeTemp=(float) 4.2;
					// calc counts ticks and is passed as AnalyzeValue's first argument;
					// PolpoSerial passes 19 there for real board lines.
					calc++;
					logic.AnalyzeValue(calc, status,polpo);
					}
				}
			}, 1000,2000);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}


	public float carinoTemp=(float) -1000;
	public float polpoTemp=(float) -1000;
	public float probeTemp=(float) -1000;
	public Hashtable<Integer, Sonic> sonics = new Hashtable<Integer, Sonic>();

	public void setSonic(UsbSerialDriver sd) {
		// Each Sonic is stored under the current map size, giving keys 0, 1, 2 in insertion order,
		// and the device serial number is trimmed first. connect() then runs again for this
		// Polpo's own port.
		Sonic sonic=new Sonic(this,logic,sd,sd.getDevice().getSerialNumber().trim());
		sonics.put(sonics.size(), sonic);
		connect();
	}

	/**
	 * The emulator matches shelves to ports through shelf.port, not through their keys here.
	 */
	public Hashtable<Integer, Shelf> shelvesHash=new Hashtable<Integer, Shelf>();

	boolean receivedAck;
	BoardMessage lastMessage=new BoardMessage(0);
	public long lastTimeGotChar;
	String value="";	
	public int firstTimeSDI=0;
}

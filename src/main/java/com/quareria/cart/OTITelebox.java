/*
 * Drives a card payment terminal over a USB serial link by sending newline-terminated text
 * commands and reading back text replies. The constructor opens the driver's first port, or asks
 * the user for USB permission if the device can't be opened. run() starts a one-second timer that
 * steps a state machine through status check, pre-authorisation and confirm or void, then loops
 * reading the port and storing each reply in response with gotResponse set for the timer to act
 * on. preAuth, productTaken and cancelSale move the state machine from outside, and exit ends the
 * read loop and the timer.
 */
package com.quareria.cart;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Two threads share state here: the timer thread reads and clears gotResponse, retry and
 * currentState, while the thread running run() fills response and sets gotResponse.
 */
class OTITelebox implements Runnable {
	BusinessLogic businessLogic;
	private boolean gotResponse;
	private boolean leave;
	protected boolean ready;
	public UsbDeviceConnection connection;
	public UsbSerialDriver driver;
	private Timer teleTimer;
	private OTIState currentState;
	String Transaction_Reference=null;
	String partialPan=null;
	String cardType=null;
	String Authorization_Code=null;
	String Card_Reference=null;
	public float firmware;
	private final String currencyCode;
	private final float auth_amount;
	 int[] fixedReadBuffer = new int[600];
	int currentFixedReadBufferPos = 0;
	private int message_id = 0;
	public UsbManager usbManager;
	public UsbSerialPort port;
	public boolean connected;
	private boolean AskForPreAuthWhenReady;
	protected int tick;
	/**
	 * Holds only the bytes of the most recent read, not an accumulated stream.
	 */
	String response="";
	
	/**
	 * The unit number is only logged. The currency code is kept as its decimal string because it
	 * is pasted straight into the PreAuthorize command.
	 */
	public OTITelebox(BusinessLogic bl, UsbManager usbManager, UsbSerialDriver udriver, int unit, float auth_amount , int currencyCode) {

		businessLogic = bl;
		log("OTI Telebox: Starting "+unit);
		driver = udriver;
		this.usbManager = usbManager;
		port = driver.getPorts().get(0);
		this.auth_amount = auth_amount;
		this.currencyCode = (Integer.toString(currencyCode));
		setupConnection();
	}

	/**
	 * A close failure is logged at level 2 but does not stop the shutdown. Setting leave ends the
	 * read loop only after the read in progress returns, which can take up to its 1000 ms timeout.
	 */
	public void exit(int reason) {
		try {
			if (port != null) {
				port.close();
			}
			if (connection != null) {
				connection.close();
			}		
			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				synchronized(businessLogic) {
					businessLogic.log(2, "OTI Telebox: Error 3 " + e.getMessage());
				}
			} catch (Exception e2) {

			}

		}
		synchronized(businessLogic) {	
			businessLogic.log(2, "OTI Telebox: Asked to leave " +  reason);
		}
		leave = true;
		teleTimer.cancel();

	}
	
	private void log(final String outString) {
		synchronized(businessLogic) {	
			businessLogic.log(outString);
		}
	}
	
	 /**
	  * If openDevice returns null, or opening throws, a permission request is broadcast and
	  * connected stays false. Otherwise the port is set to 115200 baud, 8 data bits, 1 stop bit
	  * and parity 0.
	  */
	 private void setupConnection() {
	        if (port != null) {
	        	try {
	        		connection = usbManager.openDevice(driver.getDevice());
	        		if (connection != null){
	        			port.open(connection);
	        			port.setParameters(115200, 8, 1, 0);
	        			connected=true;
	        		} else {	
						 PendingIntent mPermissionIntent = PendingIntent.getBroadcast(businessLogic.mymain, 0, new Intent("com.quareria.cart.USB_PERMISSION"),0);
				            usbManager.requestPermission(driver.getDevice(), mPermissionIntent);
				            return;	 
	        		}
	        	} catch (Exception ex) {
	        		ex.printStackTrace();
	        		try {
		        		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(businessLogic.mymain, 0, new Intent("com.quareria.cart.USB_PERMISSION"),0);
			            usbManager.requestPermission(driver.getDevice(), mPermissionIntent);
			            return;
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        	}	        		        	
	        }
	    }
	 
	 /**
	  * Reads two bytes as a big-endian unsigned value, for example {0x01,0x02} gives 258. The
	  * masks stop sign extension, so {0xFF,0xFF} gives 65535 rather than -1.
	  */
	 public static int byteArrayToInt(byte[] b) 
	 {
	     return b[1] & 0xFF | (b[0] & 0xFF) << 8;
	 }

	/**
	 * Clearing gotResponse and retry here means the timer's waiting states count ticks from this
	 * command, not from an earlier reply.
	 */
	private void sendString(String purpose, String text) {
		gotResponse = false;
		retry=0;
		synchronized(businessLogic) {	
			log("OTI Telebox out: " + purpose  + ": " + text);
		}
		if (!text.endsWith("\n"))
			text = text + "\n";
		byte[] aBuf = new byte[text.length()];

		for (int i = 0; i < text.length(); i++)
			aBuf[i] = text.getBytes()[i];
		try {
			// The write uses a 1000 ms timeout, and a failed write is only printed. The waiting
			// state then times out through its retry count.
			port.write(aBuf,1000);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The argument is not used. The request always uses the auth_amount given to the constructor.
	 * Outside Idle, the flag defers the request until the timer next sees Idle.
	 */
	public void preAuth(int amount_paidformat) {
		if (currentState == OTIState.Idle) 
			currentState = OTIState.AskForPreAuth;
		else
			AskForPreAuthWhenReady = true;



	}

	public void productTaken(float amountPaid) {
		currentState = OTIState.Confirm;
		String aLanguage = new String("en");
        String aCountry =  new String("US");
        String amountStr;
        // US symbols with two fixed decimals, so 3.5f becomes "3.50" and 12f becomes "12.00",
        // matching the dotted amount format the command expects.
        DecimalFormat df = new DecimalFormat("####0.00", new DecimalFormatSymbols(new Locale(aLanguage, aCountry)));    
        amountStr = df.format(amountPaid).replace(',', '.');
        message_id++;
		// Reuses the Transaction_Reference captured from the last successful pre-authorisation.
		sendString("CONFIRM", "ConfirmTransaction(id=" + message_id + ",transactionReference=" + Transaction_Reference + ",amount=" + amountStr + ",productID=1)");
	}

	public void cancelSale() {
		currentState = OTIState.Void;
		message_id++;
		sendString("Void", "VoidTransaction(id=" + message_id + ",transactionReference=" + Transaction_Reference + ")");

	}
	
	 /**
	  * Returns the text between the first and second '=' of the first entry whose key matches.
	  * "status=OK" gives "OK". A key with an empty value, such as "status=", gives null, because
	  * split drops the trailing empty piece.
	  */
	 private String find(String cat[], String searchString) {

			for (int i = 0; i < cat.length; i++) {
				String cat2[] = cat[i].split("=");
				if (cat2.length > 1 && cat2[0].equals(searchString)) {
					return (cat2[1]);
				}
			}
			return null;
	  	}
	
	/**
	 * The timer's switch acts on Init through Void. Any other state is left unchanged by its
	 * default branch.
	 */
	enum OTIState {
	    Start,Init, Initialized, Idle, AskForPreAuth, PreAuthSent, InPreAuth, PreAuthTimeout, TransactionStarted, Declined, Confirm, Confirmed, Void , Voided;
	}
	
	private Timer keepaliveTimer;
	private int retry;
	@Override
	public void run() {
        final byte buffer[] = new byte[1000];
		currentState = OTIState.Init;

		// The guard stops a second call to run() from starting another timer and read loop.
		if (teleTimer == null) {

			teleTimer = new Timer();
			// The timer runs with no initial delay and a 1000 ms period, so each retry or tick
			// count is roughly a number of seconds. For example, retry>10 fires on the 11th tick.
			teleTimer.schedule(
					new TimerTask() {
						@Override
						public void run() {
							if (message_id> 10000)
								message_id = 1;
							// tick grows only outside a session and is reset to 0 by every read
							// that returns data.
							if (!businessLogic.IsinSession()) {
								tick++;
							}
							switch (currentState) {
							// Moves to Initialized before sending, so the next tick already waits
							// for the GetStatus reply.
							case Init: 
								currentState = OTIState.Initialized;
								message_id++;
								retry=0;
								sendString("Init", "GetStatus(id=" + message_id + ")");
								break;
							case Initialized:
								// gotResponse is not cleared here, so the last reply keeps being
								// checked on each tick until a new command is sent.
								if (gotResponse) {
									if (response.contains(",result=Ready)")) {
										currentState = OTIState.Idle;
									} else {
										// loop again;
										retry++;
										if (retry>10) {
											currentState = OTIState.Init;
										} 
									}
								} else { // No response;
									retry++;
									if (retry>10) {
										currentState = OTIState.Init;
									}
						        } 
								break;
							case Idle:
								if (AskForPreAuthWhenReady) {
									log("OTI Telebox: AskForPreAuthWhenReady");
									AskForPreAuthWhenReady = false;
									currentState = OTIState.AskForPreAuth;
								}
								break;
							case AskForPreAuth:
								currentState = OTIState.PreAuthSent;
								message_id++;
								retry=0;
								log("OTI Telebox: Sending Pre Auth");
								// Debug mode asks the terminal for a 10-unit timeout instead of
								// 600, so pre-authorisations expire quickly while testing.
								if (businessLogic.debugMode) {
									sendString("PRE AUTH: ", "PreAuthorize(id=" + message_id + ",amount=" + Float.toString(auth_amount) + ",currencyCode=" + currencyCode + ",timeout=10)");
								} else {
									sendString("PRE AUTH: ", "PreAuthorize(id=" + message_id + ",amount=" + Float.toString(auth_amount) + ",currencyCode=" + currencyCode + ",timeout=600)");
								}
								break;
							// A reply containing result=true is only the acknowledgement of
							// PreAuthorize. The card result arrives later as TransactionComplete,
							// handled in InPreAuth.
							case PreAuthSent:
								if (gotResponse) {
									if (response.contains(",result=true)")) {
										// Clearing the flag stops InPreAuth from parsing this
										// acknowledgement as the transaction result.
										gotResponse= false;
										retry=0;
										log("OTI Telebox: Changing State to in Pre Auth");
										currentState = OTIState.InPreAuth;
									} else {
										retry++;
										if (retry>3) {
											retry=0;
											log("OTI Telebox: 10 secs wait, ask for pre auth: 1");
											currentState = OTIState.AskForPreAuth;
										} 
									}
								} else {
									retry++;
									if (retry>10) {
										retry=0;
										log("OTI Telebox: 10 secs wait, ask for pre auth: 2");
										currentState = OTIState.AskForPreAuth;
									}
						        } 
								break;
							// After the acknowledgement, silence is expected while the customer
							// presents a card, so up to 121 quiet ticks pass before a full
							// re-initialisation. A reply of another kind gets only 11 ticks.
							case InPreAuth:
								// Response Handling
								if (gotResponse) {
									if (response.startsWith("TransactionComplete")) {
										// Skips the 20 characters of "TransactionComplete(", turns
										// the nested parameter group into plain comma entries,
										// drops ')' and splits on commas. For example,
										// "TransactionComplete(id=5,status=OK,Additional_Parameters(cardType=Visa))"
										// becomes ["id=5","status=OK","","cardType=Visa"].
										final String[] cat = response.substring(Math.min(20, response.length())).replace("Additional_Parameters(", ",").replace(")", "").replace(")))", ",").split(",");
											final String status = find(cat, "status");
											log("OTI Telebox PreAuth status: " + status);
											if ("OK".equals(status)) {
												log("OTI getting ready to Vend");
												try{
													Transaction_Reference = find(cat, "Transaction_Reference");
												} catch(Exception e){
													System.out.println(e);
												}

												try {
													partialPan = find(cat, "partialPan");
												} catch(Exception e){
													System.out.println(e);
												}
												
												try {
													cardType = find(cat, "cardType");
												} catch(Exception e){
													System.out.println(e);
												}

												try {
													Authorization_Code = find(cat, "Authorization_Code");
													Card_Reference = find(cat, "Card_Reference");

												} catch(Exception e){
													System.out.println(e);
												}

												// In TransactionStarted the timer does nothing, so
												// the terminal waits until productTaken or
												// cancelSale is called. Fields missing from the
												// reply are passed on as null.
												currentState = OTIState.TransactionStarted;
												log("OTI Telebox: Transaction Started");	
												log("OTI TransactionStarted");
												businessLogic.unlock_door_oti(partialPan,  cardType,  Authorization_Code, Card_Reference, Transaction_Reference);
												break;
											} else if ("Declined".equals(status)) {
												log("OTI Telebox: Declined");												
												retry=0;
												currentState = OTIState.AskForPreAuth;
												break;
											} else if ("Timeout".equals(status)) {
												retry = 0;
												currentState = OTIState.AskForPreAuth;
												log("OTI Telebox: Timeout, ask for pre auth");
												break;
											} else {
												log("OTI Telebox: Declined");
												retry = 0;
												currentState = OTIState.AskForPreAuth;
												break;
											}
										
									} else {	
										retry ++;
										if (retry > 10) {
											retry = 0;
											currentState = OTIState.AskForPreAuth;
											log("OTI Telebox: 10 secs wait, ask for pre auth: 7");
										}
									}
								} else {
									retry ++;
							              if (retry > 120) {
							            	  retry=0;
							            	  currentState = OTIState.Init;
							            	  log("OTI Telebox: 120 secs wait, init");
								  } 
								}
								break;
							// Success and both timeouts (4 ticks with another reply, 31 ticks with
							// none) all lead back to AskForPreAuth, so a new pre-authorisation is
							// started after every confirm.
							case Confirm:
								if (gotResponse) {
									if (response.contains(",result=true)")) {
										log("OTI Telebox: confirm, ask for pre auth");
										retry=0;
										currentState = OTIState.AskForPreAuth;
									} else {
										retry++;
										if (retry>3) {
											log("OTI Telebox: 3 secs wait, ask for pre auth: 3");
											retry = 0;
											currentState = OTIState.AskForPreAuth;
										} 
									}
								} else {
									retry++;
									if (retry>30) {
										retry = 0;
										currentState = OTIState.AskForPreAuth;
										log("OTI Telebox: 30 secs wait, ask for pre auth: 4");
									}
						        } 
								break;
							// Same outcome as Confirm: after the void is answered or times out,
							// the terminal is asked for a new pre-authorisation.
							case Void:
								if (gotResponse) {
									if (response.contains(",result=true)")) {
										retry=0;
										log("OTI Telebox: void, ask for pre auth: 1");
										currentState = OTIState.AskForPreAuth;
									} else {
										retry++;
										if (retry>3) {
											retry = 0;
											log("OTI Telebox: 3 secs wait, ask for pre auth: 5");
											currentState = OTIState.AskForPreAuth;
										} 
									}
								} else {
									retry++;
									if (retry>30) {
										retry = 0;
										currentState = OTIState.AskForPreAuth;
										log("OTI Telebox: 30 secs wait, ask for pre auth: 6");
									}
						        } 
								break;
							default:
								break;
							}
							
							// After 721 ticks outside a session with no incoming data, the state
							// machine restarts from Init and businessLogic is asked to exit.
							if (tick > 720) {
		 						 retry = 0;
		 						 tick = 0;
								 log("OTI Telebox: reset after 720 seconds");
								 currentState = OTIState.Init;		
								 businessLogic.doexit("No OTI Communication");

							}
						}
					}, 0, 1000);

			int len=0;

			do {

				try{
					// The 200 ms pause between reads limits how often the loop polls the port.
					Thread.sleep(200);
				}catch(Exception e){

					e.printStackTrace();
				}



				try {
				    // The read uses a 1000 ms timeout. An IOException ends run() and the read
				    // loop.
				    len = port.read(buffer,1000);

				} catch (IOException e) {
					e.printStackTrace();
					try {
						log("OTI Telebox: Error 4 " + e.getMessage());
						return;
					} catch (Exception e2) {
						return;
					}
				}

				if (len > 0) {
					try {	
						response = "";
						// Each byte is mapped to the char with the same value 0–255, one byte to
						// one character.
						for (int i = 0; i < len; i++) {

							int v = buffer[i] & 0xFF;
							response+= (char)v;
						}
						log("OTI Telebox In: " + response);
						// Any data counts as terminal activity, so the 720-tick reset is
						// postponed.
						tick = 0;
						gotResponse = true;

					}catch(Exception e){
						synchronized(businessLogic) {	
							log("\n" + "24");
							log(e.getMessage());
							log("\n" + "3");
							log(e.getLocalizedMessage());
							e.printStackTrace();
							
							try {
								log("\n" + "7");
							} catch (Exception e2) {
								log("\n" + "11");
							}
							log("\n" + "12");
						}

					}

				}

			} while(!leave);

		}
    }
}

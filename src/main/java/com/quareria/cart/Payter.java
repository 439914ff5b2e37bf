/*
 * Drives a card payment terminal over a USB serial link using space-separated hex frames. run
 * opens the port and starts a one-second timer that walks a state machine through reset,
 * synchronize, setup and enable, then waits for a start message and sends a pre-authorisation. The
 * calling thread stays in run reading replies and hands each one to the timer through the shared
 * response and gotResponse fields. Once a transaction starts, BusinessLogic unlocks the door, and
 * outside callers use productTaken to capture the cost or cancelSale to void it. Both paths close
 * the session and return to waiting.
 */
package com.quareria.cart;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class Payter implements Runnable {
	public UsbSerialDriver driver;
	/**
	 * Cleared by the constructor when port 1088 cannot be bound.
	 */
	public boolean unique = true;
	private int atick;
	public float firmware;
	public UsbManager usbManager = null;
	/**
	 * Pre-authorisation amount in currency units; it is converted to whole cents before sending.
	 */
	private final float auth_amount;
	private boolean AskForPreAuthWhenReady;
	/**
	 * Counts timer ticks, or rejected replies, without progress. Each waiting state compares it to
	 * its own limit and falls back to Start when the limit is passed.
	 */
	private int retry;
	/**
	 * Set by the read loop in run when a reply arrives, and cleared by the timer when it consumes
	 * the reply. Send methods also clear it so that an older reply is not taken as the answer.
	 */
	private boolean gotResponse;
	/**
	 * Last complete reply, as uppercase two-digit hex bytes separated by single spaces, such as
	 * "AA 02 3C 24 0C".
	 */
	String response = "";

	String Transaction_Reference = null;
	BusinessLogic businessLogic = null;
	boolean start_button = false;

	String partialPan = null;
	String cardType = null;
	String Authorization_Code = null;
	String Card_Reference = null;

	private Timer waitingForACardTimer;

	private boolean ran;
	private boolean leave;

	protected int tick; // seconds since the last response while not in a session
	protected boolean ready;

	/**
	 * Written by the timer thread as well as by cancelSale and productTaken, which outside callers
	 * invoke.
	 */
	private PayterState currentState;

	private Timer payterTimer;

	int[] fixedReadBuffer = new int[600];
	int currentFixedReadBufferPos = 0;

	enum PayterState {
		Start, Init_Reset, Init_Synchronize, Init_Setup, Init_Enable, Press_Triangle_To_Start, Triangle_Pressed, PreAuthSent, InPreAuth, PreAuthTimeout, TransactionStarted, ProductTaken, Declined, Void, SessionComplete,
	}

	public UsbSerialPort port;
	public UsbDeviceConnection connection;
	private int message_id;

	public boolean connected;

	/**
	 * Takes the first port of the driver; with a null driver, port stays null.
	 */
	public Payter(BusinessLogic businessLogic, UsbManager usbManager2,
			UsbSerialDriver driver, int idVendor, float authAmount) {
		message_id = 0;
		this.businessLogic = businessLogic;
		log("Payter: Starting " + idVendor);
		this.driver = driver;
		usbManager = usbManager2;
		auth_amount = authAmount;

		if (driver != null) {
			List<UsbSerialPort> ports = driver.getPorts();
			port = ports.get(0);
		}
		int PORT = 1088;

		System.out.println("Trying Socket Server Started on port " + PORT
				+ "...");
		try {
			// holding the port marks this as the only running instance
			ServerSocket listener = new ServerSocket(PORT);
			System.out.println("Payter Started on port " + PORT);

		} catch (IOException e) {
			unique = false;
		}
	}

	/**
	 * Frames a command as "CC len 3C cmd data" followed by an LRC byte. The length is the number
	 * of data bytes plus two: for data "00 FA", (5+1)/3+2 = 4, which gives "04". The LRC is not
	 * zero-padded, so values below 0x10 come out as a single digit.
	 */
	public String build_String(String cmd, String data) {
		String result = "3C " + cmd + " " + data;
		String length = Long.toHexString((data.length() + 1) / 3 + 2)
				.toUpperCase();
		if (length.length() == 1) {
			length = "0" + length;
		}
		result = "CC " + length + " " + result;
		result += " "
				+ Long.toHexString((long) calculateLRC(result)).toUpperCase();
		return result;
	}

	/**
	 * Closes the USB connection and sets leave, which ends the read loop in run after its current
	 * pass. payterTimer must already exist, so this may only be called once run has started the
	 * timer.
	 */
	public void exit(int magic) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				log("Payter: Error 3 " + e.getMessage());
			} catch (Exception e2) {

			}
		}
		log("Payter: Asked to leave " + magic);
		leave = true;
		payterTimer.cancel();
	}

	/**
	 * Holds the BusinessLogic lock so that log lines from the timer and read threads do not
	 * interleave. Entries are logged at level 20.
	 */
	private void log(String string) {
		synchronized (businessLogic) {
			businessLogic.log(20, string);
		}
	}

	/**
	 * Opens the device and configures 57600 baud, 8 data bits, 1 stop bit and no parity. If
	 * openDevice returns null or any step throws, this requests USB permission through a broadcast
	 * and leaves connected false.
	 */
	private void setupConnection(int three) {
		try {
			connection = usbManager.openDevice(driver.getDevice());
			if (connection == null) {
				PendingIntent pi = null;
				pi = PendingIntent.getBroadcast(businessLogic.mymain, 0,
						new Intent("com.quareria.cart.USB_PERMISSION"), 0);
				usbManager.requestPermission(driver.getDevice(), pi);
				return;
			}
			try {
				// Closes any previously opened port so that a rerun can reopen it.
				port.close();
			} catch (Exception e) {
				// this is fine on first run
			}
			port.open(connection);
			port.setParameters(57600, 8, UsbSerialPort.STOPBITS_1,
					UsbSerialPort.PARITY_NONE);
			connected = true;

		} catch (Exception e) {
			e.printStackTrace();
			try {
				PendingIntent pi = PendingIntent.getBroadcast(
						businessLogic.mymain, 0, new Intent(
								"com.quareria.cart.USB_PERMISSION"), 0);
				usbManager.requestPermission(driver.getDevice(), pi);
			} catch (Exception er) {
				er.printStackTrace();
			}
		}
	}

	/**
	 * Reads the first two bytes as a big-endian unsigned value: {0x01, 0x02} gives 258.
	 */
	public static int byteArrayToInt(byte[] b) {
		int zero = b[0] & 0xFF;
		int two = b[1] & 0xFF;
		return zero << 8 | two;
	}

	/**
	 * Sends the payload as raw text ending in a newline, unlike sendHex, which sends parsed hex
	 * bytes. It also resets retry.
	 */
	private void sendString(String string, String payload) {
		gotResponse = false;
		retry = 0;

		synchronized (businessLogic) {
			log("Payter out: " + string + ": " + payload);
		}
		if (!payload.endsWith("\n")) {
			payload = payload + "\n";
		}
		byte data[] = new byte[payload.length()];
		for (int i = 0; i < payload.length(); i++) {
			data[i] = payload.getBytes()[i];
		}
		try {
			port.write(data, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches to Void and sends a fixed frame. The timer then waits for any reply before it
	 * closes the session.
	 */
	public void cancelSale() {

		currentState = PayterState.Void;
		message_id++;
		String request = "CC 02 3C 33 3D";
		sendHexString("Void", request);

	}

	public void productTaken(float cost) {
		// products have been taken...

		currentState = PayterState.ProductTaken;

		log("Payter: productTaken " + cost);
		message_id++;
		retry = 0;
		// The cost is rounded to whole cents and padded to four hex digits, then split into two
		// bytes: 2.50 gives 250, "FA", "00FA", "00 FA". Above 0xFFFF cents there is no split.
		String sCost = Long.toHexString(Math.round(cost * 100)).toUpperCase();
		if (sCost.length() == 1) {
			sCost = "000" + sCost;
		} else if (sCost.length() == 2) {
			sCost = "00" + sCost;
		} else if (sCost.length() == 3) {
			sCost = "0" + sCost;
		}
		if (sCost.length() == 4) {
			sCost = sCost.substring(0, 2) + " " + sCost.substring(2, 4);
		}
		String request = build_String("35", sCost);

		sendHexString("Vend Success - Capture", request);

	}

	/**
	 * Trimming removes trailing spaces, so the checksum always follows after a single space. The
	 * checksum is zero-padded to two uppercase digits.
	 */
	private void sendHexString(String string, String hex) {
		int lrc = calculateLRC(hex);
		hex += " ";
		hex = hex.trim();
		hex += " "
				+ String.format("%2s", Integer.toHexString(lrc)).replace(' ',
						'0').toUpperCase();
		sendHex(string, hex);

	}

	/**
	 * Each space-separated token is parsed as one hex byte. A write failure sets leave, which ends
	 * the read loop; other failures, such as a token that is not hex, are only printed.
	 */
	public void sendHex(String string, String payload) {
		try {

			log("Payter out " + string + ": " + payload);

			gotResponse = false;
			// convert the hex string to binary

			String[] bytes = payload.split(" ");
			byte data[] = new byte[bytes.length];
			for (int i = 0; i < bytes.length; i++) {
				data[i] = (byte) Integer.parseInt(bytes[i], 16);
				int magic = data[i];
			}

			try {
				port.write(data, 1000);
			} catch (IOException e) {
				e.printStackTrace();
				leave = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// LRC is the low byte of the sum of all hex bytes
	private static int calculateLRC(String c) {
		// Example: "CC 02 3C 24" sums to 204+2+60+36 = 302, which is 0x12E, so the result is 0x2E.
		String[] hex = c.split(" ");
		int data[] = new int[hex.length];
		for (int i = 0; i < hex.length; i++) {
			data[i] = Integer.decode("0x" + hex[i]);
		}
		int sum = 0;
		for (int i = 0; i < data.length; i++) {
			sum += data[i];
		}
		byte[] b = new byte[] { (byte) (sum & 0xff), (byte) (sum >> 8 & 0xff) };
		int lSB = b[0];
		// The byte cast makes sums whose low byte is 128 or more negative; adding 256 brings the
		// result back into the range 0 to 255.
		if (lSB < 0) {
			lSB = 255 + 1 + lSB;
		}
		return lSB;
	}

	/**
	 * Produces unpadded, lowercase hex for each char, so "A" gives "41" while a newline gives "a".
	 */
	private static String asciiToHex(String asciiStr) {
		char[] chars = asciiStr.toCharArray();
		StringBuilder hex = new StringBuilder();
		for (char ch : chars) {
			hex.append(Integer.toHexString(ch)).append(" ");
		}
		return hex.toString().trim();
	}

	/**
	 * Returns the value of the first "key=value" entry whose key matches, or null if none matches.
	 * A matching entry must contain '=', otherwise reading split[1] throws.
	 */
	private String find(String[] arrayOfStrings, String string) {
		for (int i = 0; i < arrayOfStrings.length; i++) {
			String[] split = arrayOfStrings[i].split("=");
			if (split[0].equals(string)) {
				return split[1];
			}
		}
		return null;
	}

	public void run() {
		// If the connection fails, the timer and read loop still start.
		setupConnection(1);
		byte buffer[] = new byte[1000];
		String data = "";

		currentState = PayterState.Start;

		if (payterTimer == null) {
			payterTimer = new Timer();
			// Fires immediately and then every 1000 ms on the Timer thread, so retry limits are
			// roughly counts of seconds.
			payterTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					if (message_id > 10000) {
						message_id = 1;
					}
					if (!businessLogic.IsinSession()) {
						tick++;
					}
					String request = "";
					// the init states fall through into the checks of the following steps
					switch (currentState) {
					// Any timeout in the other states returns here, and the reset starts the
					// handshake again with retry at 0.
					case Start:

						gotResponse = false;
						currentState = PayterState.Init_Reset;
						message_id++;
						retry = 0;
						request = "CC 02 3C 55 5F";
						sendHexString("Reset", request);

						break;

					// While Init_Reset gets no reply, the tick runs the else branches of the three
					// following cases. retry therefore rises by three per tick and passes 10 on
					// the fourth silent tick, which sends the machine back to Start.
					case Init_Reset:
						if (gotResponse) {
							gotResponse = false;
							if (!response.equals("AA 03 3C 00 00 E9")) {
								retry++;
								if (retry > 10) {
									currentState = PayterState.Start;
								}
							} else {
								currentState = PayterState.Init_Synchronize;
								message_id++;
								retry = 0;
								request = "CC 02 3C 24 2E";
								sendHexString("Synchronize", request);

							}

						}
					case Init_Synchronize:
						if (gotResponse) {
							gotResponse = false;
							if (!response.equals("AA 02 3C 24 0C")) {
								retry++;
								if (retry > 10) {
									currentState = PayterState.Start;
								}
							} else {
								currentState = PayterState.Init_Setup;
								message_id++;
								retry = 0;
								request = "CC 04 3C 23 00 10 3F";
								sendHexString("Setup", request);

							}

						} else {
							retry++;
							if (retry > 10) {
								currentState = PayterState.Start;
							}
						}
					case Init_Setup:
						if (gotResponse) {
							gotResponse = false;
							if (!response.equals("AA 03 3C 00 00 E9")
									&& !response.equals("AA 03 3C 00 01 EA")) {
								retry++;
								if (retry > 10) {
									currentState = PayterState.Start;
								}
							} else {
								currentState = PayterState.Init_Enable;
								message_id++;
								retry = 0;
								request = "CC 02 3C 12 1C";
								sendHexString("Enable", request);

							}

						} else {
							retry++;
							if (retry > 10) {
								currentState = PayterState.Start;
							}
						}
					case Init_Enable:

						if (gotResponse) {
							gotResponse = false;
							if (!response.equals("AA 03 3C 00 00 E9")) {
								retry++;
								if (retry > 10) {
									currentState = PayterState.Start;
								}
							} else {
								currentState = PayterState.Press_Triangle_To_Start;

							}

						} else {
							retry++;
							if (retry > 10) {
								currentState = PayterState.Start;
							}
						}
						break;
					// This state has no retry limit; it leaves only on this exact reply. Example:
					// 5.00 becomes 500, "1F4", "01F4", giving data "01 F4 01 02 03 04", for which
					// build_String computes length 8.
					case Press_Triangle_To_Start:
						if (gotResponse) {
							gotResponse = false;
							if (response.equals("AA 04 3C 21 00 10 1B")) {
								currentState = PayterState.PreAuthSent;
								message_id++;
								retry = 0;
								log("Payter: Sending Pre Auth " + auth_amount);
								String sCost = Long
										.toHexString(
												Math.round(auth_amount * 100))
										.toUpperCase();
								log("Payter: " + sCost);
								if (sCost.length() == 1) {
									sCost = "000" + sCost;
								} else if (sCost.length() == 2) {
									sCost = "00" + sCost;
								} else if (sCost.length() == 3) {
									sCost = "0" + sCost;
								}
								if (sCost.length() == 4) {
									sCost = sCost.substring(0, 2) + " "
											+ sCost.substring(2, 4);
								}
								sCost += " 01 02 03 04";

								request = build_String("34", sCost);
								sendHexString("PRE AUTH: ", request);
							}
						}
						break;

					// contains() lets the expected bytes match even when other bytes arrive in the
					// same read. No case handles TransactionStarted, so the tick does nothing
					// until productTaken or cancelSale sets a new state.
					case PreAuthSent:
						if (gotResponse) {
							gotResponse = false;
							if (response.contains("AA 02 3C 31 19")) {

								if (waitingForACardTimer != null) {
									waitingForACardTimer.cancel();
									waitingForACardTimer = null;
								}

								retry = 0;
								currentState = PayterState.TransactionStarted;
								log("Payter TransactionStarted");
								unlock_door();
							} else if (response.contains("AA 02 3C 32 1A")) {
								currentState = PayterState.SessionComplete;
								request = "CC 02 3C 22 2C";
								sendHexString("Session Complete", request);
							}
						} else {
							retry++;
							if (retry > 30) {
								retry = 0;
								currentState = PayterState.Start;
								log("Payter: 30 secs wait, ask for pre auth: "
										+ 6);
							}
						}
						break;

					// Any reply is accepted. Because this case falls through into SessionComplete,
					// each silent tick increments retry twice.
					case Void:
						if (gotResponse) {
							gotResponse = false;
							currentState = PayterState.SessionComplete;
							request = "CC 02 3C 22 2C";
							sendHexString("Session Complete", request);
						} else {
							retry++;
							if (retry > 30) {
								retry = 0;
								currentState = PayterState.Start;
								log("Payter: 30 secs wait, ask for pre auth: "
										+ 6);
							}
						}
					// Any reply completes the session and re-arms the wait for the next start
					// message.
					case SessionComplete:

						if (gotResponse) {
							gotResponse = false;
							retry = 0;
							log("Payter: session completed: " + 1);
							currentState = PayterState.Press_Triangle_To_Start;
						} else {
							retry++;
							if (retry > 30) {
								retry = 0;
								currentState = PayterState.Start;
								log("Payter: 30 secs wait, ask for pre auth: "
										+ 6);
							}
						}
						break;

					// The limit of 120 ticks gives the capture about two minutes.
					case ProductTaken:

						if (gotResponse) {
							gotResponse = false;
							retry = 0;
							log("Payter: ProductTaken: " + 1);
							currentState = PayterState.SessionComplete;
							request = "CC 02 3C 22 2C";
							sendHexString("Session Complete", request);
						} else {
							retry++;
							if (retry > 120) {
								retry = 0;
								currentState = PayterState.Start;
								log("Payter: 30 secs wait, ask for pre auth: "
										+ 6);
							}
						}
						break;

					}
				}
			}, 0, 1000);

			// Runs on the caller's thread until leave is set by exit or by a write failure in
			// sendHex.
			do {
				data = "";
				// read until the device has nothing more to send
				while (true) {
					try {
						// The pause gives the terminal time to finish sending, since a reply only
						// counts if it arrives within consecutive reads.
						Thread.sleep(200);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					int len = 0;

					try {
						len = port.read(buffer, 1000);
					} catch (IOException e2) {
						e2.printStackTrace();
						try {
							log("Payter: Error 4 " + e2.getMessage());
						} catch (Exception e1) {
							break;
						}
						break;
					}
					// A read that times out with no bytes marks the end of the reply. The bytes
					// gathered so far are then published as one response.
					if (len == 0) {
						break;
					}
					if (len > 0) {
						for (int i = 0; i < len; i++) {
							int magic = buffer[i] & 0xFF;
							try {
								String hex = String.format("%2s",
										Integer.toHexString(magic)).replace(' ', '0')
										.toUpperCase();
								data += hex + " ";
							} catch (Exception e) {
								synchronized (businessLogic) {
									log("\n24");
									log(e.getMessage());
									log("\n3");
									log(e.getLocalizedMessage());
									e.printStackTrace();
									try {
										log("\n7");

									} catch (Exception e1) {
										log("\n11");
									}
									log("\n12");
									break;
								}
							}
						}
					}
				}
				// Publishing resets tick, and setting gotResponse last lets the timer pick up the
				// new response on its next tick.
				if (data != "") {
					data = data.trim();
					response = data;
					log("Payter In: " + response);
					tick = 0;

					gotResponse = true;
				}

			} while (!leave);
			payterTimer.cancel();
		}
	}

	/**
	 * Passes the card and transaction fields to BusinessLogic; they may still be null at this
	 * point.
	 */
	public void unlock_door() {
		businessLogic.unlock_door_payter(partialPan, cardType,
				Authorization_Code, Card_Reference, Transaction_Reference);
	}
}

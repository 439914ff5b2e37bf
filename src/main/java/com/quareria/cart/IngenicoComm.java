/*
 * Drives a USB serial link to an Ingenico card reader. It opens the device at 9600 baud, 8 data
 * bits, 1 stop bit, no parity and no flow control, and splits incoming text into
 * newline-terminated payloads that IngenicoParse decodes. Swipe replies with command 23 or 41
 * notify BusinessLogic, which is locked for each call. They then either re-prompt the reader when
 * track 2 is invalid or pass the card fields to a new CardService for validation. Outgoing text is
 * framed by sendString as STX, message bytes, ETX and an XOR checksum. serial2 is only set by
 * startSerialConnection, which the constructor calls last.
 */
package com.quareria.cart;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;

class IngenicoComm {
    private final String TAG = getClass().getSimpleName();

    public UsbSerialDriver driver;
    public UsbDeviceConnection connection;
    public UsbManager usbManager;
    private int justStarted = 0;
    /**
     * Holds the trailing text handled by the previous callback, so an identical trailing chunk on
     * the next callback is skipped.
     */
    private String lastbuffer = "";
    private boolean leave;
    private boolean started = true;
    boolean encrypted;
    int[] fixedReadBuffer = new int[600];
    /**
     * Set to true once a swipe reply with command 23 or 41 arrives.
     */
    private boolean gotResponse;
    private boolean knowCreditCard;
    private boolean donotProccess;
    public float firmware;
    int currentFixedReadBufferPos = 0;
    private boolean inFindingPort;

    private Timer timer2;
    private long waitingForDataTime;
    private int ingenicoState;
    private boolean oneSec;
    private boolean readOnce;
    private CardService cardService = null;
    String server = "";
    int serial = 0;

    private final int need_a_credit_card_account_id;
    private final int employer_id;
    private String filesPath;


    /**
     * Copies the account and employer ids from the BusinessLogic instance and prints the USB
     * device list. The serial port is opened only after those fields are set, so read callbacks
     * never see them unset.
     */
    public IngenicoComm(BusinessLogic p, UsbManager manager, UsbSerialDriver driver, int vid, int serial) {

        businessLogic = p;
        this.serial = serial;
        businessLogic.log("Ingenico: Starting " + vid);

        this.driver = driver;
        usbManager = manager;
        need_a_credit_card_account_id = businessLogic.need_a_credit_card_account_id;
        employer_id = businessLogic.getEmployerID();
        System.out.println(listUsbDevices());
        filesPath = p.filesPath;
        startSerialConnection(manager, driver.getDevice());
    }

    BusinessLogic businessLogic;

    /**
     * Builds a multi-line description of every attached USB device with its interfaces and
     * endpoints, used only for console output.
     */
    public String listUsbDevices() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        if (deviceList.size() == 0){
            return "no usb devices found";
        }
        String listDevices = "";
        for (UsbDevice device :
                deviceList.values()) {
            listDevices += "Name: " + device.getDeviceName();
            listDevices += "\nID: " + device.getDeviceId();
            listDevices += "\nProtocol: " + device.getDeviceProtocol();
            listDevices += "\nClass: " + device.getDeviceClass();
            listDevices += "\nSubclass: " + device.getDeviceSubclass();
            listDevices += "\nProduct ID: " + device.getProductId();
            listDevices += "\nVendor ID: " + device.getVendorId();
            listDevices += "\nInterface count: " + device.getInterfaceCount();
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                listDevices += "\n  Interface " + i;
                listDevices += "\n\tInterface ID: " + device.getInterface(i).getId();
                listDevices += "\n\tClass: " + device.getInterface(i).getInterfaceClass();
                listDevices += "\n\tProtocol: " + device.getInterface(i).getInterfaceProtocol();
                listDevices += "\n\tSubclass: " + device.getInterface(i).getInterfaceSubclass();
                listDevices += "\n\tEndpoint count: " + device.getInterface(i).getEndpointCount();
                for (int j = 0; j < device.getInterface(i).getEndpointCount(); j++) {
                    listDevices += "\n\t  Endpoint " + j;
                    listDevices += "\n\t\tAddress: " + device.getInterface(i).getEndpoint(j).getAddress();
                    listDevices += "\n\t\tAttributes: " + device.getInterface(i).getEndpoint(j).getAttributes();
                    listDevices += "\n\t\tDirection: " + device.getInterface(i).getEndpoint(j).getDirection();
                    listDevices += "\n\t\tNumber: " + device.getInterface(i).getEndpoint(j).getEndpointNumber();
                    listDevices += "\n\t\tInterval: " + device.getInterface(i).getEndpoint(j).getInterval();
                    listDevices += "\n\t\tType: " + device.getInterface(i).getEndpoint(j).getType();
                    listDevices += "\n\t\tMax packet size: " + device.getInterface(i).getEndpoint(j).getMaxPacketSize();
                }
            }
        }
        return listDevices;
    }

    /**
     * Filters out non-payloads before parsing. It drops empty text, text starting with char 6 (the
     * ASCII ACK byte), anything of five characters or fewer, and parsed command "00".
     */
    private void processPayload(String buffer_new) {
        if (buffer_new.length() == 0) return;
        if (buffer_new.charAt(0) == 6) return;
        if (buffer_new.length() <= 5) return;
        IngenicoParse ingenicoParse = new IngenicoParse(buffer_new);
        if (ingenicoParse.command.equals("00")) return;

        if (ingenicoParse.command.equals("23") || ingenicoParse.command.equals("41")) {
                synchronized (businessLogic) {
                    businessLogic.oneSec();
                 }
                gotResponse = true;
            // With track 2 marked invalid, the prompt is resent through init and BusinessLogic is
            // asked to retry. Otherwise the parsed card number, names, expiry and JSON dump are
            // validated.
            if (!ingenicoParse.RES_TRACK_2_STATUS) {
                    init();
                    synchronized (businessLogic) {
                        businessLogic.tryagain();
                    }
             } else {
                    try {
                        new CardService(businessLogic, serial, businessLogic.filesPath).validate_card(true, "Ingenico", ingenicoParse.RES_TRACK_1, ingenicoParse.cardNumber,
                                ingenicoParse.firstName, ingenicoParse.lastName, ingenicoParse.exp, ingenicoParse.toJSON(), false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
             }
            }


    }


    private UsbSerialInterface.UsbReadCallback callback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] arg0) {
            // data starts empty on every callback, so text after the last newline is not carried
            // into the next chunk. It is processed on its own below.
            String data = "";
            try {
                data = data + new String(arg0, "UTF-8");

                // hand on each line, then keep what follows the last line break
                while (true) {

                    int posOfEOL = data.indexOf('\n');
                    if (posOfEOL == -1) break;

                    // The substring includes the newline, and trim also drops a trailing carriage
                    // return, so "23...\r\n" becomes "23...".
                    String oneReaderPayload = data.substring(0, posOfEOL + 1).trim();
                    processPayload(oneReaderPayload);

                    if (data.length() == posOfEOL) {
                        data = "";
                    } else {
                        // Drops the handled line and its newline. When the newline was the last
                        // character, the remainder becomes "".
                        data = data.substring(posOfEOL + 1);
                    }


                }//while

            } catch (Exception e) {
            }

            System.out.println(data);
            // An empty remainder still passes through processPayload, which returns at once, and
            // then replaces lastbuffer.
            if (data.equals(lastbuffer)) return;
            processPayload(data);
            lastbuffer = data;
        }
    };

    private UsbSerialDevice serial2;

    /**
     * If createUsbSerialDevice returns null or open fails, no port settings are applied and no
     * read callback is registered.
     */
    void startSerialConnection(UsbManager u, UsbDevice device) {

        connection = u.openDevice(device);
        serial2 = UsbSerialDevice.createUsbSerialDevice(device, connection);
        if (serial2 != null) {
            if (serial2.open()) { //Set Serial Connection Parameters.
                serial2.setBaudRate(9600);
                serial2.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serial2.setStopBits(UsbSerialInterface.STOP_BITS_1);
                serial2.setParity(UsbSerialInterface.PARITY_NONE);
                serial2.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                serial2.read(callback);
            }
        }


    }

    /**
     * Sends command "23." followed by the localized prompt text. The reader's reply comes back
     * through the callback to processPayload.
     */
    void init() {
        sendString("Sending Text Swipe", "23." + businessLogic.messages_publish.getString("Swipe, Tap or Insert Card"));
    }

    /**
     * XORs every byte of the platform-default encoding, masked to 0..255. For example, "A" plus
     * ETX gives 0x41 ^ 0x03 = 0x42.
     */
    public static int calculateLRC(String data) {
        int CRC = 0;
        byte[] arr = data.getBytes();
        for (int i = 0; i < arr.length; i++) {
            CRC = (CRC ^ arr[i]) & 0xFF;
        }

        return CRC;
    }

    public static String asciiToHex(String ascii) {
        StringBuilder hex = new StringBuilder();

        // Iterate through each character, convert to HEX, and append to the result
        for (int i = 0; i < ascii.length(); i++) {
            // Hex digits are lowercase and unpadded, so "23." becomes "32 33 2e ". A char below
            // 0x10 gives a single digit, which parseInt in sendString still reads.
            hex.append(Integer.toHexString(ascii.charAt(i))).append(" ");  // Append with space
        }

        return hex.toString();
    }

    public void sendString(String comment, String message) {

        System.out.println(comment + ": " + message);
        String result = asciiToHex(message);
        // The checksum covers the message plus ETX but not STX.
        int lrc = calculateLRC(message + String.valueOf((char) 3));
        // For message "A" the frame text is "02 41 03 42". The %2s padding with spaces turned to
        // zeros makes a checksum of 5 read "05".
        String frame = "02" + " " + result.trim() + " 03 " + String.format("%2s", Integer.toHexString(lrc)).replace(' ', '0').toUpperCase();
        String[] displayString = frame.split(" ");   // each index of this array is one hex byte
        byte[] display = new byte[displayString.length];
        for (int i = 0; i < displayString.length; i++) {
            // Each space-separated hex token becomes one byte, so "02 41 03 42" is written as
            // {0x02, 0x41, 0x03, 0x42}.
            display[i] = (byte) Integer.parseInt(displayString[i], 16);
        }
        serial2.write(display);
    }

    public void exit(int s) {
        try {
            // Closes the serial wrapper before the underlying USB connection. A failure is logged,
            // and the leave flag is still set afterwards.
            if (serial2 != null) serial2.close();
            if (connection != null) connection.close();

        } catch (Exception e) {
            e.printStackTrace();
            try {
                synchronized (businessLogic) {
                    businessLogic.log("Ingenico: Error 3 " + e.getMessage());
                }
            } catch (Exception ee) {
            }
        }

        synchronized (businessLogic) {
            businessLogic.log("Ingenico: Asked to leave " + s);
        }

        leave = true;
    }
}

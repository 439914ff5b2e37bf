/*
 * Drives a USB serial card reader on its own thread and forwards each card read to a web service.
 * The constructor opens the device through setupConnection, which asks for USB permission when the
 * device cannot be opened. run sends a start command, then polls the port every 200 ms and
 * collects bytes in fixedReadBuffer. It steps otiState through two polling commands before it
 * treats any other reply as card data. Card data becomes a track string that is posted as JSON to
 * server + "/vend/swiper/", and the reply drives BusinessLogic (openDoor, badCard, cannotConnect),
 * mostly while holding its monitor. exit closes the port and connection and sets leave, so the
 * loop stops after its current pass.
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

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * run reads server and serial when it builds each request, so their values at that moment decide
 * the URL and the serial field sent.
 */
class OTIComm implements Runnable {
    public UsbManager usbManager;
    public UsbDeviceConnection connection;
    public UsbSerialPort port;
    public UsbSerialDriver driver;
    public float firmware;
    /**
     * Set to true only by setupConnection, after the port is opened and configured; nothing in
     * this class sets it back to false.
     */
    public boolean connected;
    /**
     * Set by exit and tested only at the bottom of run's loop, so a pass that is already sleeping
     * or reading finishes first.
     */
    private boolean leave;
    private final OTIParse parser;
    /**
     * Collects bytes from successive reads until a state step resets currentFixedReadBufferPos; it
     * holds signed byte values, which run masks with 0xFF when it prints them.
     */
    int[] fixedReadBuffer = new int[600];
    /**
     * Number of valid entries in fixedReadBuffer; reset to 0 when a new read would not fit, and
     * after each handled reply in states 0 to 2.
     */
    int currentFixedReadBufferPos = 0;
    private CardService cardService = null;
    /**
     * Base address that run joins with "/vend/swiper/" for the card lookup POST.
     */
    String server="";
    /**
     * Sent as a quoted string in the "serial" field of the JSON body.
     */
    int serial = 0;
    private boolean started = true;

    private final String TAG = getClass().getSimpleName();
    private boolean readOnce;
    boolean encrypted;


    BusinessLogic businessLogic;
    /**
     * Copied from BusinessLogic once in the constructor and sent unquoted, as a number, in the
     * JSON body, so later changes in BusinessLogic are not seen here.
     */
    private final int need_a_credit_card_account_id;
    private boolean donotProccess;
    private long waitingForDataTime;
    private String filesPath;
    private boolean oneSec;
    private boolean inFindingPort;
    /**
     * Read once through getEmployerID in the constructor and sent as the unquoted employer_id
     * field of the JSON body.
     */
    private final int employer_id;
    private boolean knowCreditCard;

    /**
     * Uses only the driver's first port, copies the account and employer ids, prints the device
     * list, then opens the connection; filesPath is assigned last, after setupConnection has
     * already run.
     */
    public OTIComm(BusinessLogic businessLogic,UsbManager manager, UsbSerialDriver driver,int which_port) {
        this.businessLogic = businessLogic;
        businessLogic.log("OTI: Starting " + which_port);
        this.driver = driver;
        usbManager = manager;

        port = driver.getPorts().get(0); // Most devices have just one port (port 0)

        need_a_credit_card_account_id = businessLogic.need_a_credit_card_account_id;
        employer_id = businessLogic.getEmployerID();

        System.out.println(listUsbDevices());

        parser = new OTIParse(businessLogic,true);
        setupConnection();

        filesPath = businessLogic.filesPath;
    }

    /**
     * Builds a multi-line text dump of every attached USB device, with its interfaces and
     * endpoints indented by level; returns a fixed message when the manager is null or the device
     * list is empty.
     */
    public String listUsbDevices() {
        if (usbManager == null)
        {
            return "no usb devices";
        }else
        {
            HashMap<String,UsbDevice> usb = usbManager.getDeviceList();

            if ( usb.size() == 0 )
            {
                //no devices connected
                return "no usb devices found";
            }

            String retval = "";

            for ( UsbDevice dev : usb.values() )
            {
                retval += "Name: "+dev.getDeviceName();
                retval += "\nID: "+dev.getDeviceId();
                retval += "\nProtocol: "+dev.getDeviceProtocol();
                retval += "\nClass: "+dev.getDeviceClass();
                retval += "\nSubclass: "+dev.getDeviceSubclass();
                retval += "\nProduct ID: "+dev.getProductId();
                retval += "\nVendor ID: "+dev.getVendorId();
                retval += "\nInterface count: "+dev.getInterfaceCount();
                for ( int i = 0 ; i < dev.getInterfaceCount() ; i++ )
                {
                    UsbInterface inter = dev.getInterface(i);
                    retval += "\n  Interface "+i;
                    retval += "\n\tInterface ID: "+inter.getId();
                    retval += "\n\tClass: "+inter.getInterfaceClass();
                    retval += "\n\tProtocol: "+inter.getInterfaceProtocol();
                    retval += "\n\tSubclass: "+inter.getInterfaceSubclass();
                    retval += "\n\tEndpoint count: "+inter.getEndpointCount();
                    for ( int n = 0 ; n < inter.getEndpointCount() ; n++ )
                    {
                        retval += "\n\t  Endpoint "+n;
                        retval += "\n\t\tAddress: "+inter.getEndpoint(n).getAddress();
                        retval += "\n\t\tAttributes: "+inter.getEndpoint(n).getAttributes();
                        retval += "\n\t\tDirection: "+inter.getEndpoint(n).getDirection();
                        retval += "\n\t\tNumber: "+inter.getEndpoint(n).getEndpointNumber();
                        retval += "\n\t\tInterval: "+inter.getEndpoint(n).getInterval();
                        retval += "\n\t\tType: "+inter.getEndpoint(n).getType();
                        retval += "\n\t\tMax packet size: "+inter.getEndpoint(n).getMaxPacketSize();

                    }

                }

            }

            return retval;
        }

    }
    /**
     * Opens the driver's device, then opens the port at 115200 baud, 8 data bits, 1 stop bit and
     * no parity, and marks connected. If openDevice returns null, it asks the user for permission
     * through a broadcast PendingIntent and returns without opening the port. Nothing happens when
     * port is null.
     */
    private void setupConnection() {


        if (port != null)
        {
            try
            {
                connection = usbManager.openDevice(driver.getDevice());

                if (connection == null) {
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(businessLogic.mymain, 0, new Intent("com.quareria.cart.USB_PERMISSION"), 0);
                    usbManager.requestPermission(driver.getDevice(), mPermissionIntent);
                    return;
                }

                port.open(connection);
                port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

                connected = true;




            } catch (Exception e)
            {
                // A failure while opening or configuring the port falls back to a permission
                // request; an error from that request is printed and swallowed.
                e.printStackTrace();
                try {
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(businessLogic.mymain, 0, new Intent("com.quareria.cart.USB_PERMISSION"), 0);
                    usbManager.requestPermission(driver.getDevice(), mPermissionIntent);
                } catch (Exception e2)
                {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Joins the first two bytes big-endian into an unsigned 16-bit value, masking each byte so it
     * is not sign-extended: {0x01, 0x02} gives (1 << 8) | 2 = 258. Bytes after index 1 are
     * ignored.
     */
    public static int byteArrayToInt(byte[] b)
    {
        return   b[1] & 0x000000FF |
                (b[0] & 0x000000FF) << 8 ;
    }


    /**
     * Turns a string of space-separated hex bytes into a byte array and writes it to the port with
     * a 1000 ms timeout; for example, "02 0A 03" becomes {2, 10, 3}. Any other failure, such as a
     * token that is not hex, is printed and the command is dropped.
     */
    public void sendHexString(String dir, String hex) {
        try {

            String[] bits = hex.split(" ");
            byte[] nulls = new byte[bits.length];
            int i = 0;

            for (String bit : bits) {

                // parseInt accepts values above 7F and the cast keeps the low 8 bits, so "FF"
                // becomes the byte -1.
                nulls[i] = (byte) Integer.parseInt(bit, 16);

                i++;
            }


            try {

                port.write(nulls, 1000);

            } catch (IOException e) {
                e.printStackTrace();
                // A write IOException reopens the device, but the failed bytes are not sent again.
                setupConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a hex token and returns the character with that code; for example, "41" gives 65,
     * which is 'A'. A token that is not hex throws NumberFormatException.
     */
    char hexToChar(String hex)
    {
        int num = Integer.parseInt(hex, 16);

        System.out.println("Hex value is "+num);
        return (char)num;
    }
    private int justStarted=0;
    /**
     * Protocol step: 0 before the first reply, 1 after the first poll, 2 while waiting for a card,
     * 3 once a card reply has been handled. No branch handles 3, so later replies are only logged.
     */
    private int otiState;
    @Override
    public void run() {
        justStarted = 0;
        sendHexString("Init", "02 0A 00 3D DF 4E 01 01 A4 03");

        byte[] buffer = new byte[1000];
        do {
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }


            int len = 0;
            try {
                // Only len > 0 is processed, so an empty read just starts the next pass.
                len = port.read(buffer, 1000);

            } catch (IOException e) {
                e.printStackTrace();
                try {
                    synchronized (businessLogic) {
                        businessLogic.log("OTI: Error 4 " + e.getMessage());
                    }
                } catch(Exception e2)
                {}
                // A read error ends the thread outright, with none of the reconnecting that
                // sendHexString does.
                break;
            }
            if (len > 0) {


                try {

                    // Cleared at the start of each non-empty read, so an earlier card's rejection
                    // does not block this one.
                    donotProccess = false;
                    String msg = "";
                    System.out.print("OTI In: ");

                    // add to fixed read.
                    if (currentFixedReadBufferPos + len > fixedReadBuffer.length) {
                        // If the new bytes would not fit, earlier buffered bytes are dropped: with
                        // 580 buffered and 30 arriving, 610 > 600, so writing restarts at 0 and
                        // all 30 bytes are kept.
                        currentFixedReadBufferPos = 0;
                    }
                    // count caps a single read at the 600-entry buffer, so bytes past 600 in one
                    // read are dropped.
                    int count = Math.min(len, fixedReadBuffer.length - currentFixedReadBufferPos);
                    for (int i = 0;i < count;i++) {
                        fixedReadBuffer[currentFixedReadBufferPos + i] = buffer[i];
                    }

                    currentFixedReadBufferPos += count;

                    // msg is rebuilt from all buffered bytes, not only the new ones. Each byte
                    // becomes uppercase two-digit hex followed by a space, so a reply split across
                    // reads is matched as one string, and the trailing space is part of every
                    // comparison below.
                    for (int i = 0;i < currentFixedReadBufferPos;i++) {


                        int v  = fixedReadBuffer[i] & 0xFF;



                        System.out.print(String.format("%2s", Integer.toHexString(v)).replace(' ', '0').toUpperCase() + " ");
                        msg += String.format("%2s", Integer.toHexString(v)).replace(' ', '0').toUpperCase() + " ";

                    }

                    System.out.println("");
                    businessLogic.log("OTI In: " + msg);

                    // The first reply after the start command, whatever it contains, clears the
                    // buffer and triggers the first poll command.
                    if (otiState == 0) {
                        otiState = 1;
                        currentFixedReadBufferPos = 0;
                        sendHexString("Poll 1", "02 0A 00 3D DF 81 50 00 3B 03");
                    } else if (otiState == 1) {
                        synchronized (businessLogic) {
                            otiState = 2;
                        }
                        otiState = 2;
                        currentFixedReadBufferPos = 0;
                        sendHexString("Poll 2", "02 22 00 3E FD 1A 9F 02 06 00 00 00 00 10 00 9C 01 00 9A 03 15 10 05 5F 2A 02 08 40 9F 27 01 00 F0 03");

                    } else if (otiState == 2) {
                        //lets look for tap;
                        if (msg.equals("02 08 00 3E 00 00 34 03 ")) {//let pass even in session
                            // This exact reply is discarded and the state stays at 2.
                            currentFixedReadBufferPos = 0;
                        } else if (msg.equals("02 0A 00 3E DF 6A 01 02 80 03 ")) {
                            // This exact reply is answered with the extension command and the
                            // state stays at 2.
                            currentFixedReadBufferPos = 0;
                            sendHexString("Request an Extension", "02 08 00 3E 00 00 34 03 02 0C 00 3E FF 01 03 DF 6A 00 78 03");

                        } else {
                            // Any other reply in state 2 is taken as card data; moving to state 3
                            // first means it is handled only once.
                            otiState = 3;
                            synchronized (businessLogic) {
                                currentFixedReadBufferPos = 0;

                                String cardType = "credit";
                                // Being in session or out of service only sets donotProccess;
                                // oneSec and get_location_id still run, and the final approve
                                // command is still sent.
                                if (businessLogic.IsinSession()) {

                                    businessLogic.log("Double unlock - In Session 3");
                                    donotProccess = true;
                                }
                                if (businessLogic.NotInService()) {

                                    businessLogic.log("OTI - Not In Service");
                                    donotProccess = true;
                                }


                                businessLogic.oneSec();
                                String s = "";
                                int location_id = businessLogic.get_location_id();

                                if (msg != null && !donotProccess) {
                                    // donotProccess is set here but not checked again below, so
                                    // parsing and the server request still follow.
                                    if (businessLogic.testMode) {
                                        businessLogic.unlock_door(28, true, false, false, null, "1", "");
                                        donotProccess = true;
                                    }


                                    if (msg.startsWith("%B"))
                                    {
                                      knowCreditCard = true;
                                    }
                                    businessLogic.sendMessageToXConfig("Credit Card Swiped");


                                    String cardNum = "N/A";

                                    String[] strs = msg.split(" ");
                                    String track2="";


                                    // Byte 12 of the reply picks the format. If it is 25, the
                                    // bytes from index 13 on are ASCII characters, read until '?'
                                    // or for at most 17 bytes, and a fixed name and expiry are
                                    // appended. Otherwise bytes 14 to 21 are copied as hex text
                                    // into a %B-prefixed track with a fixed name.
                                    if (strs[12].equals("25"))
                                    {


                                        cardType = "Bepoz";
                                        System.out.print("Bepoz");
                                        track2 = "";
                                        for (int i = 13;i < 13+17 && i < strs.length;i++) {
                                            char ch = hexToChar(strs[i]);
                                            if (ch == '?') break;
                                            System.out.println(ch);
                                            track2 = track2 + ch;
                                        }
                                        track2 = track2+"^GUEST/GUEST^9912000000000000000?";
                                        System.out.println("!");

                                    }else
                                    {
                                        track2 = "%B"+strs[14]+strs[15]+strs[16]+strs[17]+strs[18]+strs[19]+strs[20]+strs[21]+"^";
                                        track2 = track2+"GUEST/GUEST ^";
                                        // The expiry takes hex digits 2 to 5 of bytes 22 to 24:
                                        // "12", "34", "56" join to "123456", and substring(1,5)
                                        // yields "2345".
                                        String exp = strs[22]+strs[23]+strs[24];
                                        exp =  exp.substring(1,5);
                                        track2 =track2+exp+"000000000000000?";

                                    }


                                    businessLogic.log("Card:"+track2);
                                    // The split on '?' is used only in the ';' and '=' branch,
                                    // which takes the segment after the first '?' as the track.
                                    String[] track2Split = track2.split("\\?");

                                    int pos1 = track2.indexOf(";");
                                    int pos2 = track2.indexOf("=");
                                    if (pos1 > -1 && pos2 > -1)
                                    {

                                        try {
                                            String ccTrack = track2Split[1].replace(';', ' ').trim();
                                            cardNum = ccTrack.split("\\=")[0];
                                            // For tracks starting with 12 or 31, the card number
                                            // is rebuilt from the part after '=': its last
                                            // character followed by its characters 1 to 8. So
                                            // "4567890123" gives "3" + "56789012" = "356789012".
                                            if ((ccTrack.startsWith("12")) || (ccTrack.startsWith("31")))
                                            {


                                                s = ccTrack.split("\\=")[1];
                                                cardNum = s.substring(1, 9);
                                                cardNum = s.charAt(s.length() - 1) + cardNum;

                                            }
                                        } catch (Exception localException)
                                        {
                                            synchronized (businessLogic)
                                            {
                                                businessLogic.log("run:" + localException.getMessage());
                                            }
                                        }

                                    }else
                                    {
                                        // Without both ';' and '=', the card number is the text
                                        // before the first '^' with any %B prefix removed; it
                                        // stays "N/A" if that text has two characters or fewer.
                                        String ccTrack = track2;
                                        String[] trackarr = ccTrack.split("\\^");
                                        if (trackarr.length > 0)
                                        {
                                            if (trackarr[0].length() > 2) {
                                                if (trackarr[0].startsWith("%B")) {
                                                    cardNum = trackarr[0].substring(2);
                                                    knowCreditCard = true;
                                                } else {
                                                    cardNum = trackarr[0];

                                                }
                                            }
                                        }
                                    }



                                    // A new client with 15 s connect and read timeouts is made for
                                    // each card and shut down in the finally block.
                                    BasicHttpParams httpParams = new BasicHttpParams();
                                    HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
                                    HttpConnectionParams.setSoTimeout(httpParams, 15000);
                                    HttpClient httpclient = new DefaultHttpClient(httpParams);
                                    try {
                                        String url = this.server + "/vend/swiper/";




                                        synchronized (businessLogic) {
                                            businessLogic.log("OTI: " + url);
                                        }

                                        // The extension command and the approve command both go to
                                        // the reader before the request, whatever its result;
                                        // approve is sent again on some outcomes below and after
                                        // the block.
                                        sendHexString("Request an Extension", "02 08 00 3E 00 00 34 03 02 0C 00 3E FF 01 03 DF 6A 00 78 03");

                                        HttpPost request = new HttpPost(url);
                                        // The JSON body is built by string concatenation. serial,
                                        // stripe, cardType and location_id are quoted strings, the
                                        // two id fields are bare numbers, and tenBisID and CibusID
                                        // are always empty.
                                        String params2 = "{\"serial\":\"" + this.serial + "\",";
                                        params2 = params2+"\"stripe\":\""+track2+"\",";
                                        params2 = params2+"\"swiper\":\"USB\",";
                                        params2 = params2+"\"cardType\":\""+cardType+"\",";
                                        params2 = params2+"\"tenBisID\":\""+""+"\",";
                                        params2 = params2+"\"CibusID\":\""+""+"\",";
                                        params2 = params2+"\"need_a_credit_card_account_id\":"+need_a_credit_card_account_id+",";
                                        params2 = params2+"\"location_id\":\""+location_id+"\"";
                                        params2 = params2+",\"employer_id\":"+employer_id+"";
                                        params2 = params2 + '}';
                                        synchronized (businessLogic) {
                                            businessLogic.log("OTI: " + params2);
                                        }
                                        StringEntity input = new StringEntity(params2);
                                        input.setContentType("application/json");


                                        request.addHeader("accept", "application/json");



                                        request.setEntity(input);




                                        sendHexString("Approve", "02 0A 00 3E DF 6A 01 01 83 03");


                                        HttpResponse response = httpclient.execute(request);
                                        HttpEntity resEntity = response.getEntity();

                                        // The body is read only on status 200. The results "need
                                        // credit card" and "found" both call openDoor with the
                                        // account and person ids, "found" also passes transid
                                        // (default "0"), and any other result is treated as a
                                        // decline.
                                        if (response.getStatusLine().getStatusCode() == 200) {

                                            String result = EntityUtils.toString(resEntity);

                                            synchronized (businessLogic) {
                                                businessLogic.log("OTI: " + result);
                                            }

                                            JSONObject jsonObject = new JSONObject(result);

                                            if (jsonObject.getString("result").equals("need credit card")) {
                                                synchronized (businessLogic) {
                                                    businessLogic.openDoor("open," + jsonObject.getString("account_id") + "," + jsonObject.getString("person_id"), track2, "",  cardType,jsonObject);
                                                }
                                            }else	if (jsonObject.getString("result").equals("found")) {

                                                sendHexString("Approve", "02 0A 00 3E DF 6A 01 01 83 03");

                                                synchronized (businessLogic) {
                                                    String transid = "0";
                                                    if (jsonObject.has("transid")) {
                                                        transid = jsonObject.getString("transid");
                                                    }
                                                    businessLogic.openDoor("open," + jsonObject.getString("account_id") + "," + jsonObject.getString("person_id") + "," + transid, track2, "",  cardType,jsonObject);
                                                }

                                                // For employer cards two files are written under
                                                // employer_cards: one maps the account to the card
                                                // number, the other holds the full reply under the
                                                // card number.
                                                if (cardType.equals("employer")) {
                                                    saveCachedInfo(cardNum, "employer_cards/account_" + jsonObject.getString("account_id"));
                                                    saveCachedInfo(jsonObject.toString(), "employer_cards/card_" + cardNum);
                                                }
                                                // a found card ends the reader thread
                                                return;
                                            } else {


                                                synchronized (businessLogic) {
                                                    businessLogic.log(response.getStatusLine().toString());
                                                    businessLogic.log(result);
                                                }


                                                // A decline publishes a message to the sockets,
                                                // reports badCard and returns to idle, all while
                                                // holding the BusinessLogic lock.
                                                synchronized (businessLogic) {

                                                    if (businessLogic.IsinSession()) {

                                                        businessLogic.log("Double Swipe - In Session 2");
                                                        donotProccess = true;
                                                    }
                                                    businessLogic.publishToSockets("message,Your card has been declined!");
                                                    businessLogic.badCard(null);
                                                    businessLogic.doIdle();
                                                    donotProccess=true;

                                                }


                                            }
                                        } else {
                                            synchronized (businessLogic) {
                                                businessLogic.log(response.getStatusLine().toString());

                                                // A non-200 reply and any exception during the
                                                // request both go to cannotConnect, whose boolean is
                                                // true only for the "credit" card type.
                                                businessLogic.cannotConnect(track2, (cardType.equals("credit")), "");


                                            }
                                            sendHexString("Approve", "02 0A 00 3E DF 6A 01 01 83 03");
                                        }
                                    } catch (Exception e) {
                                        synchronized (businessLogic) {

                                            businessLogic.cannotConnect(track2, (cardType.equals("credit")), "");
                                            businessLogic.log("run:" + e.getMessage());
                                        }
                                        System.err.println("\n2");
                                        System.err.println(e.getMessage());
                                        System.err.println("\n3");
                                        System.err.println(e.getLocalizedMessage());
                                        System.err.println("\n4");
                                        System.err.println(e.getCause());
                                        System.err.println("\n5");
                                        System.err.println(Arrays.toString(e.getStackTrace()));
                                        System.err.println("\n6");
                                        e.printStackTrace();
                                    } finally {
                                        httpclient.getConnectionManager().shutdown();
                                    }
                                }
                            }
                            // Sent after every card reply in state 2, whatever path the block
                            // above took, except when a found card has already returned.
                            sendHexString("Approve", "02 0A 00 3E DF 6A 01 01 83 03");
                        }


                    }


                } catch (Exception e)
                {
                    // Errors while handling a read are logged with numbered markers and the loop
                    // goes on, whereas read errors stop it.
                    synchronized (businessLogic)
                    {
                        businessLogic.log("\n24");
                        businessLogic.log(e.getMessage());
                        businessLogic.log("\n3");
                        businessLogic.log(e.getLocalizedMessage());
                        e.printStackTrace();

                        try {
                            businessLogic.log("\n7");
                        } catch (Exception e11) {
                            businessLogic.log("\n11");
                        }
                        businessLogic.log("\n12");

                    }
                }
            }
        } while (!leave);
    }


    /**
     * Closes the port, then the connection, and logs close errors without rethrowing them; it then
     * sets leave. reason is only logged.
     */
    public void exit(int reason) {

        try {
            if (port != null)
            port.close();
            if (connection != null)
            connection.close();
        } catch (Exception e)
        {
            e.printStackTrace();
            try{
            synchronized (businessLogic)
            {
                businessLogic.log("OTI: Error 3 " + e.getMessage());
            }
            } catch (Exception e2)
            {}
        }

        synchronized (businessLogic)
        {
            businessLogic.log("OTI: Asked to leave " + reason);
        }
        leave = true;
    }
    /**
     * Writes data as UTF-8 to filesPath + fileName + ".txt", replacing any existing file. Null
     * data is ignored and write errors are only printed, so callers get no failure signal.
     * FileOutputStream does not create missing parent directories.
     */
    public void saveCachedInfo(String data, String fileName) {
        if (data == null) return;
        try {
            Writer writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(filesPath+fileName+".txt"), "UTF-8"));
            try {
                writer.write(data);
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}

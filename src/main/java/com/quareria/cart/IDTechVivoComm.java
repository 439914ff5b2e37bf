/*
 * Drives a USB serial card reader from its own thread, and sends all commands to it through a
 * queue. The constructor picks the driver's first port, and run() opens it through
 * setupConnection(). A successful open calls init(), which queues configuration commands as hex
 * strings in updates and starts a one-second Timer that writes the head of that queue. The read
 * loop in run() wakes every 200 ms and appends received bytes to fixedReadBuffer. A silent read
 * then ends a frame: frames longer than packetLength go to CardInfo and the parser, and frames of
 * exactly packetLength count as a live reply. The loop only queues commands, through sendPoll(),
 * and oktoPole, set by the timer once the queue is empty, decides when a poll may be queued;
 * exit() cancels the timer, closes the connection and sets the flag the loop checks to stop.
 */
package com.quareria.cart;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * run() loops until exit() is called, so it needs a dedicated thread; the constructor only stores
 * references and opens nothing.
 */
class IDTechVivoComm implements Runnable {
    /**
     * Set only by exit() and tested at the end of each loop pass, so the thread stops within about
     * one 200 ms sleep plus one read after exit().
     */
    private boolean leave;
    /**
     * Result of UsbManager.openDevice; it stays null when the app has no permission for the
     * device, and in that case setupConnection requests permission instead of opening the port.
     */
    public UsbDeviceConnection connection;
    private boolean readOnce;
    private int loglines;
    /**
     * Becomes true after the port is opened and configured, or when opening fails with the message
     * "Already open".
     */
    public boolean connected;
    /**
     * Written by the timer thread (true when the queue is empty, false while it sends) and read
     * and cleared by sendPoll on the reader thread; each sendPoll call that passes the check
     * clears it, even when that call ends up queuing nothing.
     */
    private boolean oktoPole;
    /**
     * Millisecond time of the last poll or of the last received bytes; sendPoll queues a new poll
     * only when more than 1000 ms have passed since then.
     */
    private long waitingForDataTime;
    /**
     * FIFO of complete hex command strings, guarded by its own monitor; the timer removes the head
     * only after a write succeeds, so a failed command is retried on the next tick.
     */
    public ArrayList<String> updates = new ArrayList<String>();
    private Timer timer;
    /**
     * Counts the first non-empty reads after run() starts; the bytes of the first five such reads
     * are thrown away.
     */
    private int justStarted = 0;
    /**
     * Last date and time commands queued, CRC included; sendDateTime compares against them so each
     * value is queued once per day or per minute change.
     */
    String xdt = "";
    String xtm = "";
    /**
     * Collects one reader response across several 10 ms reads; currentFixedReadBufferPos is how
     * many entries are filled. Bytes are widened to int with sign, so 0xFF is stored as -1.
     */
    int[] fixedReadBuffer = new int[1000];
    int currentFixedReadBufferPos = 0;

    public UsbManager usbManager;
    public UsbSerialDriver driver;
    /**
     * Counts reads that return no bytes before processing starts; after five of them the loop
     * begins handling data. Data reads do not reset it, so the five need not be consecutive.
     */
    private int gotZero;
    BusinessLogic businessLogic;
    /**
     * True from the moment a long read outside a session triggers businessLogic.oneSec() until
     * that frame is handed off, so one card response raises the notification only once.
     */
    private boolean oneSec;
    private CardService cardService = null;
    String server = "";
    int serial = 0;
    private boolean started = true;
    private final String TAG = getClass().getSimpleName();
    public UsbSerialPort port;
    /**
     * sendPoll compares this with 1.0 to choose the poll command and packet length; any other
     * value keeps the default poll and packetLength.
     */
    public float firmware = 1.4F;
    /**
     * Passed unchanged to every CardInfo built from a received frame.
     */
    boolean encrypted = true;
    /**
     * Size of a short reply: a frame of exactly this many bytes (16 by default, 19 when firmware
     * is 1.0) counts as a live reply, and a longer one is decoded as card data.
     */
    private int packetLength = 0x10;
    private IDTechVivoParse parser;
    private boolean inFindingPort;

    /**
     * Stores the dependencies and takes the driver's first port; a driver with no ports makes
     * get(0) throw here. No connection is opened until run() calls setupConnection.
     */
    public IDTechVivoComm(BusinessLogic businessLogic, UsbManager usbManager, UsbSerialDriver driver, int gotZero, int serial) {
        this.businessLogic = businessLogic;

        businessLogic.log("IDTechVivoComm: Starting " + gotZero);
        this.driver = driver;
        this.usbManager = usbManager;
        port = driver.getPorts().get(0);
        this.serial = serial;

    }

    /**
     * Opens the USB device and the serial port, then runs init(); num is written to the log only,
     * to tell callers apart (3 from run(), 1 and 2 after write failures).
     */
    private void setupConnection(int num) {
        synchronized (businessLogic) {
            businessLogic.log("IDTechVivoComm: Connecting " + num);
        }
        if (port != null) {
            try {
                connection = usbManager.openDevice(driver.getDevice());
                synchronized (businessLogic) {
                    businessLogic.log("IDTechVivoComm: Connected 1");
                }
                // UsbManager.openDevice returns null when the app may not access the device, so
                // permission is requested and the method returns with connected still false.
                if (connection == null) {
                    // The result of the request arrives as a broadcast for the app's own
                    // permission action; within this class the connection is retried only when
                    // run() starts or after a failed write.
                    PendingIntent pi = PendingIntent.getBroadcast(businessLogic.mymain, 0, new Intent("com.quareria.cart.USB_PERMISSION"), 0);
                    usbManager.requestPermission(driver.getDevice(), pi);
                    synchronized (businessLogic) {
                        businessLogic.log("IDTechVivoComm: requesting permissions");
                    }
                    return;
                } else {
                    synchronized (businessLogic) {
                        businessLogic.log("IDTechVivoComm: Opening");
                    }
                    // The port must be opened on the connection before setParameters; reversing
                    // the two would fail because the port is not yet open.
                    port.open(connection);
                    synchronized (businessLogic) {
                        businessLogic.log("IDTechVivoComm: Setting params");
                    }
                    // 9600 baud, 8 data bits, 1 stop bit, no parity; replies are readable only if
                    // these match the reader's own serial settings.
                    port.setParameters(9600, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                    connected = true;
                    synchronized (businessLogic) {
                        businessLogic.log("IDTechVivoComm: Connected 2");
                    }
                    // init() is reached only after a successful open, so configuration and the
                    // send timer start only on a working port.
                    init();
                }
            } catch (Exception e) {
                // A reconnect after a write error can find the port still open; that case counts
                // as connected without requesting permission or running init() again, so the
                // existing queue and timer keep going.
                if (!"Already open".equals(e.getMessage())) {
                    synchronized (businessLogic) {
                        businessLogic.log("IDTechVivoComm: Connect Error: " + e.getMessage());
                    }
                    try {
                        // Any other open or configuration failure is handled as a missing
                        // permission and leads to a new request.
                        PendingIntent pi = PendingIntent.getBroadcast(businessLogic.mymain, 0, new Intent("com.quareria.cart.USB_PERMISSION"), 0);
                        usbManager.requestPermission(driver.getDevice(), pi);
                        synchronized (businessLogic) {
                            businessLogic.log("IDTechVivoComm: No Permissions");
                        }
                        return;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        synchronized (businessLogic) {
                            businessLogic.log("IDTechVivoComm: Somme Error");
                        }
                    }
                } else {
                    connected = true;
                }
            }
        }
    }

    /**
     * Appends under the updates monitor because the timer thread reads and removes entries at the
     * same moment; commands go out in exactly the order they are added here.
     */
    private void addToPool(String prefix, String command) {
        synchronized (updates) {
            updates.add(command);
        }
    }

    /**
     * Runs while holding businessLogic; it builds the command queue and then replaces the send
     * timer. It does not clear updates, so commands left from an earlier connection are still sent
     * ahead of these.
     */
    private void init() {
        synchronized (businessLogic) {
            businessLogic.log("IDTechVivoComm: Init");
        }
        loglines = 0;

        synchronized (businessLogic) {
            // The property is set and stored before the block is queued, so a later init finds it
            // present and skips the block; a reconnect within the same run queues only the
            // commands after the block.
            if (businessLogic.prop.getProperty("idtech_firmware12") == null) {
                businessLogic.prop.setProperty("idtech_firmware12", "true");
                businessLogic.prop.store("idtech_firmware12");

                // first run only: write the reader configuration
                addToPool("Update", "5669564f746563683200040900008730");

                // Every string here is sent byte for byte as written, one per timer tick. The
                // block holds 54 strings, so on a first run it takes about 54 seconds after the
                // timer's 5-second delay before the commands queued after it go out.
                addToPool("Update", "5669564f74656368320001050002150593ee");
                addToPool("Update", "5669564f74656368320001050000A3F9");
                addToPool("Update", "5669564f746563683200D00500001427");
                // Long strings are written in a single port.write call; sendHexString2 allocates
                // one byte per two hex characters, so their length just sets the array size.
                addToPool("Update",
                        "5669564f746563683200d00300d2a00000000308010120d213126955de205adc2fd2822bd22de21cf9a80000000300b0d9fd6ed75d51d0e30664bd157023eaa1ffa871e4da65672b863d255e81e137a51de4f72bcc9e44ace12127f87e263d3af9dd9cf35ca4a7b01e907000ba85d24954c2fca3074825ddd4c0c8f186cb020f683e02f2dead3969133f06f7845166aceb57ca0fc2603445469811d293bfefbafab57631b3dd91e796bf850a25012f1ae38f05aa5c4d6d03b1dc2e568612785938bbc9b3cd3a910c1da55a5a9218ace0f7a21287752682f15832a678d6e1ed0b67d2");
                addToPool("Update",
                        "5669564f746563683200d003011aa0000000030901011ff80a40173f52d7d27e0f26a146a1c8ccb290460000000300f89d912248de0a4e39c1a7dde3f6d2588992c1a4095afbd1824d1ba74847f2bc4926d2efd904b4b54954cd189a54c5d1179654f8f9b0d2ab5f0357eb642feda95d3912c6576945fab897e7062caa44a4aa06b8fe6e3dba18af6ae3738e30429ee9be03427c9d64f695fa8cab4bfe376853ea34ad1d76bfcad15908c077ffe6dc5521ecef5d278a96e26f57359ffaeda19434b937f1ad999dc5c41eb11935b44c18100e857f431a4a5a6bb65114f174c2d7b59fdf237d6bb1dd0916e644d709ded56481477c75d95cdd68254615f7740ec07f330ac5d67bcd75bf23d28a140826c026dbde971a37cd3ef9b8df644ac385010501efc6509d7a41b0b8");
                addToPool("Update",
                        "5669564f746563683200d00300d2a000000004050101ebfa0d5d06d8ce702da3eae890701d45e274c8450000000300b0b8048abc30c90d976336543e3fd7091c8fe4800df820ed55e7e94813ed00555b573feca3d84af6131a651d66cff4284fb13b635edd0ee40176d8bf04b7fd1c7bacf9ac7327dfaa8aa72d10db3b8e70b2ddd811cb4196525ea386acc33c0d9d4575916469c4e4f53e8e1c912cc618cb22dde7c3568e90022e6bba770202e4522a2dd623d180e215bd1d1507fe3dc90ca310d27b3efccd8f83de3052cad1e48938c68d095aac91b5f37e28bb49ec7ed5972fc5");
                addToPool("Update",
                        "5669564f746563683200d003011aa000000004060101f910a1504d5ffb793d94f3b500765e1abcad72d90000000300f8cb26fc830b43785b2bce37c81ed334622f9622f4c89aae641046b2353433883f307fb7c974162da72f7a4ec75d9d657336865b8d3023d3d645667625c9a07a6b7a137cf0c64198ae38fc238006fb2603f41f4f3bb9da1347270f2f5d8c606e420958c5f7d50a71de30142f70de468889b5e3a08695b938a50fc980393a9cbce44ad2d64f630bb33ad3f5f5fd495d31f37818c1d94071342e07f1bec2194f6035ba5ded3936500eb82dfda6e8afb655b1ef3d0d7ebf86b66dd9f29f6b1d324fe8b26ce38ab2013dd13f611e7a594d675c4432350ea244cc34f3873cba06592987a1d7e852adc22ef5a2ee28132031e48f74037e3b34ab747f87fe");
                addToPool("Update",
                        "5669564f746563683200d00300d2a0000000250f0101a73472b3ab557493a9bc2179cc8014053b12bab40000000300b0c8d5ac27a5e1fb89978c7c6479af993ab3800eb243996fbb2ae26b67b23ac482c4b746005a51afa7d2d83e894f591a2357b30f85b85627ff15da12290f70f05766552ba11ad34b7109fa49de29dcb0109670875a17ea95549e92347b948aa1f045756de56b707e3863e59a6cbe99c1272ef65fb66cbb4cff070f36029dd76218b21242645b51ca752af37e70be1a84ff31079dc0048e928883ec4fadd497a719385c2bbbebc5a66aa5e5655d18034ec5a7fc");
                addToPool("Update",
                        "5669564f746563683200d003011aa000000025100101c729cf2fd262394abc4cc173506502446aa9b9fd0000000300f8cf98dfedb3d3727965ee7797723355e0751c81d2d3df4d18ebab9fb9d49f38c8c4a826b99dc9dea3f01043d4bf22ac3550e2962a59639b1332156422f788b9c16d40135efd1ba94147750575e636b6ebc618734c91c1d1bf3edc2a46a43901668e0ffc136774080e888044f6a1e65dc9aaa8928dacbeb0db55ea3514686c6a732cef55ee27cf877f110652694a0e3484c855d882ae191674e25c296205bbb599455176fdd7bbc549f27ba5fe35336f7e29e68d783973199436633c67ee5a680f05160ed12d1665ec83d1997f10fd05bbdbf9433e8f797aee3e9f02a34228ace927abe62b8b9281ad08d3df5c7379685045d7ba5fcde586375233");
                addToPool("Update",
                        "5669564f746563683200d00300d2a000000065120101874b379b7f607dc1caf87a19e400b6a9e25163e80000000300b0adf05cd4c5b490b087c3467b0f3043750438848461288bfefd6198dd576dc3ad7a7cfa07dba128c247a8eab30dc3a30b02fcd7f1c8167965463626feff8ab1aa61a4b9aef09ee12b009842a1aba01adb4a2b170668781ec92b60f605fd12b2b2a6f1fe734be510f60dc5d189e401451b62b4e06851ec20ebff4522aacc2e9cdc89bc5d8cde5d633cfd77220ff6bbd4a9b441473cc3c6fefc8d13e57c3de97e1269fa19f655215b23563ed1d1860d8681142e");
                addToPool("Update",
                        "5669564f746563683200d003011aa000000065140101c0d15f6cd957e491db56dcdd1ca87a03ebe06b7b0000000300f8aeed55b9ee00e1eceb045f61d2da9a66ab637b43fb5cdbdb22a2fbb25be061e937e38244ee5132f530144a3f268907d8fd648863f5a96fed7e42089e93457adc0e1bc89c58a0db72675fbc47fee9ff33c16ade6d341936b06b6a6f5ef6f66a4edd981df75da8399c3053f430eca342437c23af423a211ac9f58eaf09b0f837de9d86c7109db1646561aa5af0289af5514ac64bc2d9d36a179bb8a7971e2bfa03a9e4b847fd3d63524d43a0e8003547b94a8a75e519df3177d0a60bc0b4bab1ea59a2cbb4d2d62354e926e9c7d3be4181e81ba60f8285a896d17da8c3242481b6c405769a39d547c74ed9ff95a70a796046b5eff36682dc29fcd4");
                addToPool("Update",
                        "5669564f746563683200d00300d2a00000015204010117f971caf6b708e5b9165331fba91593d0c0bf660000000300b08eeec0d6d3857fd558285e49b623b109e6774e06e9476fe1b2fb273685b5a235e955810addb5cdcc2cb6e1a97a07089d7fde0a548bdc622145ca2de3c73d6b14f284b3dc1fa056fc0fb2818bcd7c852f0c97963169f01483ce1a63f0bf899d412ab67c5bbdc8b4f6fb9abb57e95125363dbd8f5ebaa9b74adb93202050341833dee8e38d28bd175c83a6ea720c262682beabea8e955fe67bd9c2eff7cb9a9f45dd5bda4a1eefb148bc44fff68d9329fd2904");
                addToPool("Update",
                        "5669564f746563683200d003011aa00000015205010112bcd407b6e627a750fdf629ee8c2c9cc7ba636a0000000300f8e1200e9f4428eb71a526d6bb44c957f18f27b20bace978061ccef23532dbebfaf654a149701c14e6a2a7c2ecac4c92135be3e9258331ddb0967c3d1d375b996f25b77811cccc06a153b4ce6990a51a0258ea8437edbeb701cb1f335993e3f48458bc1194bad29bf683d5f3ecb984e31b7b9d2f6d947b39dede0279ee45b47f2f3d4eeef93f9261f8f5a571afbfb569c150370a78f6683d687cb677777b2e7abefcfc8f5f93501736997e8310ee0fd87afac5da772ba277f88b44459fca563555017cd0d66771437f8b6608aa1a665f88d846403e4c41afeedb9729c2b2511cfe228b50c1b152b2a60bbf61d8913e086210023a3aa499e4233080");
                addToPool("Update",
                        "5669564f746563683200d00300d2a000000277060101d18ab9f1518fbc0f6eb0eefb00c5d07cae8a21970001000100b0db43a71ff30392069a9600143dcb628a4dabdfe69e31cb6151d9a2eb18a53aba1ef75518cd3eda29b96d55b002870a649aafc65ce472bd01352c2d2e77d4ee352b3a64bc2cc170e29d426d7b3317bd3c4fc32ea2151ca0f1071a2acfecd70468d3ebc7a44440dd63ec9499f302348bb6235f964bf3caa30b29939b9901c42b5540bf4f837dd898f5392076f9b95f0ebcb6846374ffe71895a422775d95caba9c25510627d4f7b57a3dbd755608edd843f76c");
                addToPool("Update",
                        "5669564f746563683200d003011aa00000027708010146ead2ed0b8645d4dcb2ae4b1d285a0632b452d40001000100f8ab1b0667b2a68883477b2ed48f3068cb0f57abbec93e0af40180bacd895120e36e2710784599cde9035550d96bd6c5cea55c4e8c88a5d0a81ce1309559bce91930c7aa3e3d0a2d79a6036be03c4000658a78eca742034be5fb0e08d530c7ff9458211e78e33e3803f8dff24a4117ee0edfe7a98cb3ae2eccb2a3c3a75c32512edd1183cf218be1642fa78430a18a495e6fefa7b98860c6fcebfd27537d34f4e55b9cbdeb19df029bdf00993e1a2e0b9e89e1b49777fcb7c1610cda94a488c9177908b75c48dfe3f8bbd52886233b44b1a58373d5afd0f309abb939c39df95d923f76b7300e83d182c2922ebb9fd018867a0e6d179eff8c87d584");
                addToPool("Update",
                        "5669564f746563683200d00300b2a00000033302010103bb335a8549a03b87ab089d006f60852e4b8060000000030090a3767abd1b6aa69d7f3fbf28c092de9ed1e658ba5f0909af7a1ccd907373b7210fdeb16287ba8e78e1529f443976fd27f991ec67d95e5f4e96b127cab2396a94d6e45cda44ca4c4867570d6b07542f8d4bf9ff97975db9891515e66f525d2b3cbeb6d662bfb6c3f338e93b02142bfc44173a3764c56aadd202075b26dc2f9f7d7ae74bd7d00fd05ee430032663d27a571397");
                addToPool("Update",
                        "5669564f746563683200d00300d2a00000033303010187f0cd7c0e86f38f89a66f8c47071a8b88586f260000000300b0b0627dee87864f9c18c13b9a1f025448bf13c58380c91f4ceba9f9bcb214ff8414e9b59d6aba10f941c7331768f47b2127907d857fa39aaf8ce02045dd01619d689ee731c551159be7eb2d51a372ff56b556e5cb2fde36e23073a44ca215d6c26ca68847b388e39520e0026e62294b557d6470440ca0aefc9438c923aec9b2098d6d3a1af5e8b1de36f4b53040109d89b77cafaf70c26c601abdf59eec0fdc8a99089140cd2e817e335175b03b7aa33dee63");
                addToPool("Update",
                        "5669564f746563683200d003011aa000000333040101f527081cf371dd7e1fd4fa414a665036e0f5e6e50000000300f8bc853e6b5365e89e7ee9317c94b02d0abb0dbd91c05a224a2554aa29ed9fcb9d86eb9ccbb322a57811f86188aac7351c72bd9ef196c5a01acef7a4eb0d2ad63d9e6ac2e7836547cb1595c68bcbafd0f6728760f3a7ca7b97301b7e0220184efc4f653008d93ce098c0d93b45201096d1adff4cf1f9fc02af759da27cd6dfd6d789b099f16f378b6100334e63f3d35f3251a5ec78693731f5233519cdb380f5ab8c0f02728e91d469abd0eae0d93b1cc66ce127b29c7d77441a49d09fca5d6d9762fc74c31bb506c8bae3c79ad6c2578775b95956b5370d1d0519e37906b384736233251e8f09ad79dfbe2c6abfadac8e4d8624318c27daf1b931");
                addToPool("Update",
                        "5669564f746563683200d003011aa000000768f20101d8e9da9b8461a43f469bbd08cd3a52b0b3aa775f0000000300f89318623777a684fa329c2dc24aa398678de27cb2c547c6db6542125409528823d75f42455789c2f7705d8b77eea7674f923e3d657c0ab8adf4941ed3ab2877058d30be31572bf3d570652ed9f3c9e320ba8d96ff000047fea4582e6ba368d8ff16be90843657cb7467d4980c9b2ed67333bfbdae60cab42d420a34d648816406112186ea397e7155f5ee3858d8ccaca9d11e9d85bc5373ff4b074d3bac5c3220003b7096614eb1d7fb9216d22d6b7b7695addc109a51d0cacff438a0763f001711b687bafcd26671fca21edd042b1201fcb01d5807c4e94d23cb3d56e3ad16f1f03db61381fc7f152a391d8a62bcb9d339e12a23a76f9213831b");
                addToPool("Update",
                        "5669564f746563683200d00300d2a000000768ff0101e7abf106a6704ae58cba4aca509fd9ec33a147d50000000300b086efcdb87055ed668cf037ec4177b05b102c01ebaf0318ca2362698012eced53cf176a06de4f8a113ca091e7e9bda6a715e3d89926895dfc320574d02effbff1b81f158b9896651eff8cbc548c51e7bd68338f5a11171c4540e194a91d9d36a6c4132d3799df911f32132a0b5ccc632200efbe5752dccf930f2b7ab76b81588894604215b193cbf160c5baa32c89f450d15cf0e6b866d3aa249960b69b18b9b2575d741bb2089102a96e6a42067ef6bb1998");
                // Queue order is transmission order, so these shorter commands always follow the
                // long ones above.
                addToPool("Update", "5669564f7465636832000404000d9f060aa0000000023060d158005870");
                addToPool("Update", "5669564f7465636832000404000a9f0607a0000000031010b5dc");
                addToPool("Update", "5669564f7465636832000404000a9f0607a000000003201020d9");
                addToPool("Update", "5669564f7465636832000404000a9f0607a000000003301053da");
                addToPool("Update", "5669564f7465636832000404000a9f0607a00000000380105ec4");
                addToPool("Update", "5669564f7465636832000404000a9f0607a00000000410102559");
                addToPool("Update", "5669564f7465636832000404000a9f0607a00000000430605421");
                addToPool("Update", "5669564f746563683200040400099f0606a0000000250170a3");
                addToPool("Update", "5669564f7465636832000404000a9f0607a00000006510107ef5");
                addToPool("Update", "5669564f7465636832000404000a9f0607a000000152301019c5");
                addToPool("Update", "5669564f7465636832000404000a9f0607a00000027710101535");
                addToPool("Update", "5669564f7465636832000404000a9f0607a00000032410103f44");
                addToPool("Update", "5669564f7465636832000404000a9f0607a0000004170101b5bb");

                addToPool("Update", "5669564f7465636832000404000c9f0609a000000476d00001113de8");

                // Like every other entry, this one is removed only after a successful write; if a
                // write fails, the entries behind it wait until it goes through.
                addToPool("Update",
                        "5669564f746563683200040000c55f2a0208405f3601029c01009f02060000000000019f03060000000000009f090200029f1a0208409f1b04000000009f33030008e89f3501259f4104000000009f6604a0004000df640100dfed0100dfed020400000001dfed030100dfed040101dfed050101dfed060100dfed070100dfed080100dfed090100dfed490100dfee3b0400bc614edfee3c00dfee3d00dfef2500dfef4b03120000ffee1d0504042a0c31fff003020000fff106000000030000fff403010703fff506000000010000fff801033cfa");
                addToPool("Update",
                        "5669564f746563683200040300cbffe401015f2a0208409f02060000000015009f03060000000000009f090200029f150211119f16009f1a0208409f1b04000000009f1c009f1d0808008000000000009f33030000089f3501259f4005a2000030009f4e009f6d0200019f7e00df2803000808df2903000008df811a039f6a04df811c020000df811d0100df811e0110df812406000000005000df812506000000005000df812c0100fff2083030303030303030fff506000000005000fffc0100fffd05f45080800cfffe05f45080800cffff050000000000b92e");
                addToPool("Update",
                        "5669564f74656368320004030077ffe401025f2a0208409c01009f03060000000000009f090200019f1a0208409f1b04000000009f33034088889f3501259f6e04d8e00000df5101c0ffee1c0400000000ffee20020bb8fff106000000001500fff506000000001000fffc0100fffd05de00fc9800fffe05dc50fc9800ffff050000000000d0e7");
                addToPool("Update",
                        "5669564f7465636832000403007cffe401035f2a0208409c01009f02060000000002009f03060000000000009f090200019f1a0208409f1b04000000009f33034008089f3501249f4005a2000030009f6604a0004000df740100fff106000000030000fff403020701fff506000000010000fffd05fce09cf800fffe05dc00002000ffff050010000000f316");
                addToPool("Update",
                        "5669564f746563683200040300aaffe401045f2a0201245f3601029c01009f02060000000002009f03060000000000009f090200029f1a0201249f1b04000000009f33030008c89f3501249f400560000010019f5801039f59039007009f5a01009f5d060000000050009f5e0200009f5f06000000000000df2a06000000005000df2b0132df2c010adf891c0103fff106000000010000fff506000000008000fffd05fc68fcf800fffe05fc68fcf800ffff05001000000049e1");
                addToPool("Update", "5669564f7465636832000402001dffe401009f060aa0000000023060d15800ffe10101ffe30174ffe50110713e");
                addToPool("Update", "5669564f7465636832000402001affe401009f0607a0000000031010ffe10101ffe30114ffe501107e37");
                addToPool("Update", "5669564f7465636832000402001affe401009f0607a0000000032010ffe10101ffe30114ffe50110466c");
                addToPool("Update", "5669564f7465636832000402001affe401009f0607a0000000033010ffe10101ffe30114ffe50110b1aa");
                addToPool("Update", "5669564f7465636832000402001affe401009f0607a0000000038010ffe10101ffe30114ffe50110f7a6");
                addToPool("Update", "5669564f7465636832000402002dffe401019f0607a0000000041010ffe10101ffe30174ffe50110ffe90c020001022001020101020901ffea01026180");
                addToPool("Update", "5669564f7465636832000402002dffe401019f0607a0000000043060ffe10101ffe30174ffe50110ffe90c020001022001020101020901ffea0102e847");
                addToPool("Update", "5669564f7465636832000402001affe401029f0606a00000002501dfef2c0101ffe10101ffe501105186");
                addToPool("Update", "5669564f7465636832000402001affe401009f0607a0000000651010ffe10101ffe30114ffe501100856");
                addToPool("Update", "5669564f74656368320004020016ffe401039f0607a0000001523010ffe10101ffe50110c9c3");
                addToPool("Update", "5669564f74656368320004020016ffe401049f0607a0000002771010ffe10101ffe5011030e6");
                addToPool("Update", "5669564f74656368320004020016ffe401039f0607a0000003241010ffe10101ffe5011048b6");
                addToPool("Update", "5669564f7465636832000402001affe401009f0607a0000004170101ffe10101ffe30108ffe501089d90");

                // Last entry of the first-run block; everything queued after it is sent on every
                // init.
                addToPool("Update", "5669564f746563683200010500021405a2dd");

            }

            // Queued on every init; on a first run they follow the 54 block commands, and
            // otherwise they lead the queue.
            addToPool("Firmware Version", "5669564f74656368320029000000dea0");

            addToPool("Encrypt", "5669564f746563683200c7360001036c97");


            addToPool("BurstOff", "5669564f74656368320004000004fff70100b92e");

            addToPool("Autopoll", "5669564f7465636832000101000100f624");

            addToPool("Track2", "5669564f74656368320004000007dfef4b031200000e69");
            // On the first call in this object both the date and the time command are queued,
            // because no command has been stored yet. That makes seven commands on a normal init
            // and 61 on a first run.
            sendDateTime();

            // send one queued command per second; polling is allowed only when the queue is empty
            try {
                // Cancelling any earlier timer keeps two timers from writing the same queue after
                // a reconnect.
                if (timer != null) timer.cancel();
                timer = new Timer();
                int interval = 1000; // 1 second

                // The first tick comes after 5000 ms and later ticks every 1000 ms, so the queue
                // drains at most one command per second.
                timer.schedule(new TimerTask() {
                    public void run() {
                        synchronized (updates) {
                            // A non-empty queue blocks polling while the head is sent. On a failed
                            // write, sendHexString2 reconnects; if that reaches init, this timer
                            // is cancelled from inside its own task and replaced, while the head
                            // stays queued.
                            if (updates.size() != 0) {
                                oktoPole = false;
                                String s = updates.get(0);
                                if (sendHexString2("timer", s))
                                    updates.remove(0);
                            } else
                                oktoPole = true;
                        }
                    }
                }, 5000, interval);
            } catch (Exception e) {
            }

        }
    }


    /**
     * Queues a poll only when the timer has just found the queue empty and the reader has been
     * quiet for more than a second, or when force is set. For example, with the last data at 10000
     * ms, a call at 10800 ms does nothing and a call at 11200 ms polls.
     */
    public void sendPoll(boolean force) {
        if (!oktoPole) return;
        long now = new Date().getTime();
        // Cleared before the checks, so a call that returns early still uses up this chance; the
        // next one comes on a later timer tick with an empty queue.
        oktoPole = false;
        if (now - waitingForDataTime > 1000 || force) {
            waitingForDataTime = new Date().getTime();
            // A new poll starts a new response, so any partial bytes still buffered are discarded.
            currentFixedReadBufferPos = 0;

            synchronized (businessLogic) {
                // During a session, polling happens only in employee mode; otherwise the method
                // returns here without queuing anything.
                if (businessLogic.IsinSession()) {
                    if (!businessLogic.isEmployee)
                        return;
                }
            }

            // Queued ahead of the poll so a date or minute change reaches the reader before the
            // next request.
            sendDateTime();
            if (firmware == 1.0) {
                // This firmware value also changes the reply size used by run(), so a frame of 19
                // bytes counts as a live reply from then on.
                packetLength = 19;
                addToPool("Poll","5669564f746563683200030000003bff");
            }
            else
                addToPool("Poll","5669564f7465636832000340000096e2");
        }
    }

    /**
     * Builds date and time commands by appending the formatted value to a fixed prefix and adding
     * a CRC with CalculateCRC. It uses the device's default time zone, and 14:05 gives "1405" for
     * the time part.
     */
    private void sendDateTime() {
        Date d = new Date();

        SimpleDateFormat formattedDate = new SimpleDateFormat("yyMMdd");
        SimpleDateFormat formattedTime = new SimpleDateFormat("HHmm");
        StringBuilder bc = new StringBuilder(formattedDate.format(d));
        StringBuilder tc = new StringBuilder(formattedTime.format(d));

        CalculateCRC crc = new CalculateCRC();
        String xdtx = crc.addCRC("5669564f7465636832002503000420" + bc);
        String xtmx = crc.addCRC("5669564f74656368320025010002" + tc);


        // Compares the whole command, so within one minute repeated calls queue nothing; a new
        // minute queues only the time, and a new day also queues the date.
        if (!xdtx.equals(xdt)) {
            xdt = xdtx;
            addToPool("Date",xdt);
        }
        if (!xtmx.equals(xtm)) {
            xtm = xtmx;
            addToPool("Time", xtm);
        }
    }

    /**
     * Turns each pair of hex digits into one byte and writes all the bytes with a 1000 ms timeout.
     * It returns true only if the write raised no error, which is the signal the timer uses to
     * drop the queue head.
     */
    public boolean sendHexString2(String result,String str) {
        try {
            byte[] bytes = new byte[str.length() / 2];
            int x = 0;
            for (int i = 0; i < str.length(); i = i + 2) {
                // For example, "0a" becomes "0x0A", which Integer.decode reads as 10. An
                // odd-length or non-hex string throws here, lands in the outer catch and returns
                // false, so the timer retries that same head on every tick.
                int i1 = Integer.decode("0x" + str.substring(i, i + 2).toUpperCase());
                bytes[x++] = (byte) i1;
            }
            try {
                port.write(bytes, 1000);
                synchronized (businessLogic) {
                    businessLogic.log("IDTechVivoComm: " + result + ":" + str);
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                synchronized (businessLogic) {
                    businessLogic.log("IDTechVivoComm: Write Error: " + e.getMessage());
                }
                // Reconnects from whichever thread made the write, which is usually the timer
                // thread; the method still returns false, so the command stays queued.
                setupConnection(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            synchronized (businessLogic) {
                businessLogic.log("IDTechVivoComm: sendHexString Error: " + str + " : " + e.getMessage());
            }
        }
        return false;
    }
    /**
     * Sends bytes given as space-separated hex, for example "02 1F" becomes {0x02, 0x1F}. It does
     * not report success, and on a write error it logs and reconnects with tag 2. An empty string
     * yields one empty token, which parseInt rejects, so the error is logged.
     */
    public void sendHexString(String result, String str) {
        try {
            String s[] = str.split(" ");
            byte[] bytes = new byte[s.length];
            for (int i = 0; i < s.length; i++) {
                bytes[i] = (byte) Integer.parseInt(s[i], 16);
            }
            try {
                port.write(bytes, 1000);
            } catch (IOException e) {
                e.printStackTrace();
                synchronized (businessLogic) {
                    businessLogic.log("IDTechVivoComm: Write Error: " + e.getMessage());
                }
                setupConnection(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            synchronized (businessLogic) {
                businessLogic.log("IDTechVivoComm: sendHexString Error: " + e.getMessage());
            }
        }

    }

    @Override
    public void run() {
        synchronized (businessLogic) {
            businessLogic.log("IDTechVivoComm: Running");
        }
        // justStarted is reset for each run, while gotZero keeps its count from before.
        justStarted = 0;
        // The parser is created before the first read, so every frame in this run goes to the same
        // instance.
        parser = new IDTechVivoParse(businessLogic,true);
        // If permission is still missing, the loop below keeps running and its read errors are
        // logged as Error 2 until the port becomes usable.
        setupConnection(3);
        int dataRead = 0;
        byte[] buffer = new byte[1000];

        while (true) {
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // 10 ms timeout into a 1000-byte buffer; one read returns whatever arrived during
                // the 200 ms sleep, up to the buffer size.
                int numBytesRead = port.read(buffer, 10);
                // nothing is processed until five empty reads have been seen
                if (numBytesRead == 0 && dataRead == 0) {
                    businessLogic.log("IDTech gotZero:"+gotZero);
                    gotZero++;
                    if (gotZero == 5) {
                        gotZero = 0;
                        dataRead = 1;
                    }
                }

                // While dataRead is 0, any bytes that arrive are dropped without being logged or
                // buffered; that lasts at least about one second, five zero reads of 200 ms each.
                if (dataRead != 0) {
                    if (numBytesRead > 0) {
                        synchronized (businessLogic) {
                            businessLogic.log("IDTech numBytesRead:" + numBytesRead);
                            // Any bytes at all count as a sign that the reader is up, before they
                            // are checked in any way.
                            businessLogic.setidtechIsUp();
                            String numString = "";
                            // Splits the bytes into text at zero bytes, with a space after each
                            // character, so "ABC" becomes "A B C "; that is why the version check
                            // looks for a spaced-out marker.
                            for (int i = 0; i < numBytesRead; i++) {
                                if (buffer[i] == 0) {
                                    businessLogic.log("IDTech reading:" + numString);
                                    if (numString.indexOf("N E O") > -1)
                                        businessLogic.idtech_version = numString;
                                    numString = "";
                                } else
                                    numString += ((char) buffer[i]) + " ";
                            }
                            // Handles the last piece, which is not followed by a zero byte; any
                            // piece containing the marker becomes idtech_version.
                            if (numString.indexOf("N E O") > -1)
                                businessLogic.idtech_version = numString;

                            String numByteString = "";
                            for (int i = 0; i < numBytesRead; i++) {
                                if (buffer[i] == 0)
                                    numByteString = "";
                                numByteString += String.format("%2s", Integer.toHexString(buffer[i] & 0xFF)).replace(' ', '0').toUpperCase() + " ";
                            }
                        }
                    }
                    try {
                        // A silent read while fewer than packetLength bytes are buffered discards
                        // that fragment. For example, 10 buffered bytes with packetLength 16
                        // followed by an empty read return the position to 0.
                        if (numBytesRead == 0 && currentFixedReadBufferPos < packetLength) {
                            currentFixedReadBufferPos = 0;
                        }
                        // Resets on a full 1000-byte read or a full buffer. A smaller read that
                        // would pass index 999 makes the copy below throw, which the catch here
                        // logs as Error 5, and the position stays where it was.
                        if (numBytesRead >= 1000 || currentFixedReadBufferPos >= 1000) {
                            currentFixedReadBufferPos = 0;
                            numBytesRead = 0;
                        }
                        if (numBytesRead > 0) {
                            // The first five non-empty reads of each run are dropped entirely,
                            // together with anything already buffered.
                            if (justStarted < 5) {
                                justStarted++;
                                currentFixedReadBufferPos = 0;
                                numBytesRead = 0;
                            }
                        }

                        if (numBytesRead > 0) {
                            // A single read longer than packetLength, outside employee mode and
                            // with nothing waiting to be sent, counts as a swipe. During a session
                            // those bytes are dropped; otherwise oneSec is set and
                            // businessLogic.oneSec() is called.
                            if (!oneSec && numBytesRead>packetLength && updates.size() == 0) {
                                synchronized (businessLogic) {
                                    if (!businessLogic.isEmployee) {
                                        businessLogic.swipeCount++;
                                        if (businessLogic.IsinSession()) {
                                            numBytesRead = 0;
                                        }
                                        else {
                                            oneSec = true;
                                            businessLogic.oneSec();
                                        }
                                    }
                                }
                            }

                        }
                        if(numBytesRead >0) {
                            // Refreshing this time keeps sendPoll from polling, and so from
                            // clearing the buffer, while a frame is still arriving.
                            waitingForDataTime = new Date().getTime();

                            for (int i = 0; i < numBytesRead; i++) {
                                fixedReadBuffer[currentFixedReadBufferPos + i] = buffer[i];
                            }
                            currentFixedReadBufferPos += numBytesRead;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            synchronized (businessLogic) {
                                businessLogic.log("IDTechVivoComm: Error 5 " + e.getMessage());
                            }
                        } catch (Exception ae) {
                        }
                    }

                    // A frame is complete when a read returns nothing and more than packetLength
                    // bytes are buffered; the whole buffer, with its fill length, goes to
                    // CardInfo.
                    if (numBytesRead == 0 && currentFixedReadBufferPos > packetLength) {
                        try {
                            CardInfo cardInfo;
                            synchronized (businessLogic) {
                                businessLogic.log("IDTechVivoComm: Calling Card info");
                                cardInfo = new CardInfo(businessLogic, fixedReadBuffer, currentFixedReadBufferPos, encrypted);
                                businessLogic.log("IDTechVivoComm: " + cardInfo.all);
                                businessLogic.log("IDTechVivoComm: " + cardInfo.all2);
                            }
                            // Only frames whose CardInfo command is 3 reach the parser; all others
                            // are logged and discarded.
                            if (cardInfo.command ==3) {
                                try {
                                    if (parser.processData(cardInfo)) {
                                        currentFixedReadBufferPos = 0;
                                        oneSec = false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    currentFixedReadBufferPos = 0;
                                    oneSec = false;
                                    try {
                                        synchronized (businessLogic) {
                                            businessLogic.log("IDTechVivoComm: Error 1 " + e.getMessage());
                                        }
                                    } catch (Exception ae) {
                                    }
                                }
                            }
                            // Reset whatever CardInfo or the parser returns or throws, so each
                            // frame is decoded at most once and the next one starts at position 0.
                            currentFixedReadBufferPos = 0;
                            oneSec = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            currentFixedReadBufferPos = 0;
                            oneSec = false;
                        }
                    }
                    else if (currentFixedReadBufferPos== packetLength) {
                            currentFixedReadBufferPos = 0;
                            sendPoll(false);
                            synchronized (businessLogic) {
                                businessLogic.swiperLiveCount++;
                            }
                    }
                    else
                        sendPoll(false);
                }

            } catch (Exception e) {
                e.printStackTrace();
                try {
                    synchronized (businessLogic) {
                        businessLogic.log("IDTechVivoComm: Error 2 " + e.getMessage());
                    }
                } catch (Exception ae) {
                }
            }

            // Checked after the whole pass, so a read and its processing finish before the thread
            // ends.
            if (leave == true)
                break;
        }
    }

    /**
     * Stops sending first, so no queued command is written to a closing connection; i appears only
     * in the log.
     */
    public void exit(int i) {
        if (timer != null) timer.cancel();
        try {
            // Closing the connection ends the port's link to the device; later reads in run()
            // fail, and those errors are logged until the leave check ends the loop.
            if (connection != null)
                connection.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                synchronized (businessLogic) {
                    businessLogic.log("IDTechVivoComm: Error 3 " + e.getMessage());
                }
            } catch (Exception ae) {
            }
        }
        synchronized (businessLogic) {
            businessLogic.log("IDTechVivoComm: Asked to leave " + i);
        }
        // Set last, so the loop sees it on its next check after the timer and the connection are
        // already shut down.
        leave = true;
    }
}

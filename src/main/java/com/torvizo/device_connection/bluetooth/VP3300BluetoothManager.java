/*
 * Talks to a device over Bluetooth LE and exchanges framed byte packets with it through one GATT
 * characteristic. discoverDevice starts a scan filtered by name; the first result stops the scan,
 * and connectDevice opens GATT. The GATT callback then discovers services, enables notifications
 * on SPS_CHARAC and sets the status to Connected. sendCommand writes a command in 20-byte chunks
 * and waits. Notifications arrive on Bluetooth threads, assembleResponse joins them into whole
 * packets in receivedResponses, and read waits on lock and returns them. State is shared between
 * caller threads and callback threads through lock and several flags.
 */
package com.torvizo.device_connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.torvizo.device_connection.IDeviceConnectionManagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class VP3300BluetoothManager implements IDeviceConnectionManagement
{

    private Context context;

    /**
     * Size of the scratch buffer that read(long) joins packets into; the packets collected by one
     * read must total no more than this many bytes.
     */
    public static int MAXBUFFERSIZE = 20000;
    private HashMap<String, BluetoothDevice> devices;

    private boolean scanning;

    /**
     * Called by setConnectionStatus on every assignment, including repeats of the same text, and
     * often from a Bluetooth callback thread.
     */
    public interface ChangeListener
    {
        void onChange();
    }

    /**
     * Monitor shared by both read methods, sendCommand and assembleResponse. Waiters use
     * lock.wait(20), which releases the monitor so that assembleResponse can store a packet and
     * call notifyAll.
     */
    private Object lock = new Object();

    /**
     * The one characteristic used both to write command chunks and to receive notifications.
     */
    public static final UUID SPS_CHARAC = UUID.fromString("00002A80-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it turns on notifications.
     */
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private int timeout = 60000;

    private ChangeListener listener;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;
    /**
     * Assigned by the service discovery thread; while it is null, writeChunks returns false, so
     * nothing can be sent before discovery finds it.
     */
    private BluetoothGattCharacteristic characteristic;

    /**
     * True while handleCharacteristic processes a notification; sendCommand polls it before
     * clearing the buffers so that a packet in progress is not wiped.
     */
    private boolean receiving = false;

    /**
     * Only "Connected" and "Disconnected" are assigned here, and isConnected matches the exact
     * text.
     */
    private String statusText = "Disconnected";

    private BluetoothLeScanner scanner;
    private ScanResultListener scanCallback;
    private GattEventCallback gattCallback;

    private Handler handler;
    /**
     * When set, the next pass of a read loop writes a cancel packet and clears the flag.
     */
    public boolean cancelFlag = false;
    public boolean characteristicChanged = false;

    /**
     * Fragments of the packet being assembled; after a split it holds only the surplus bytes that
     * begin the next packet.
     */
    private List<byte[]> pendingChunks = new ArrayList<byte[]>();
    /**
     * Complete packets waiting for read to collect them, in arrival order.
     */
    private List<byte[]> receivedResponses = new ArrayList<byte[]>();

    /**
     * Set under lock when a complete packet is stored; read clears it when it wakes, and
     * sendCommand clears it before waiting.
     */
    private boolean responseReady = false;

    /**
     * Concatenation of pendingChunks, rebuilt on every fragment.
     */
    byte[] assembledBytes;


    public VP3300BluetoothManager(Context context) {

        this.context = context;
        characteristic = null;

        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();

        boolean hasBLE = this.context.getPackageManager().hasSystemFeature((PackageManager.FEATURE_BLUETOOTH_LE));

        // The state receiver is registered only when Bluetooth is absent, off or lacks LE support
        // at construction. stateReceiver is a field initializer, so it is already assigned when
        // this body runs.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || !hasBLE) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }


    private final BroadcastReceiver stateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a change to STATE_OFF acts: the status becomes Disconnected and the open GATT
            // link, if any, is asked to disconnect.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    setConnectionStatus("Disconnected");
                    disconnect();
                }
            }
        }
    };

 //--------------------------- IDeviceConnectionManagement ----------------------------


    @Override
    public boolean discoverDevice(String deviceName, String password)
    {

        // Only one scan at a time; a scan still running (no match yet, or failed) is stopped and
        // started again.
        if (scanning) {
            stopScan(this);
        }

        List<ScanFilter> bleScanFilters = new ArrayList<ScanFilter>();
        // The second setScanMode replaces the first, so the scan runs in low-latency mode.
        final ScanSettings bleScanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        devices = new HashMap<String, BluetoothDevice>();

        HashMap<String, BluetoothDevice> scanResults = new HashMap<String, BluetoothDevice>();

        scanCallback = new ScanResultListener();
        // With no adapter, or no LE scanner, this returns false and no scan starts.
        scanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }

        // The filter matches the advertised name exactly; ScanResultListener takes the first hit.
        ScanFilter bleScanFilter = new ScanFilter.Builder()
                .setDeviceName(deviceName)
                .build();
        bleScanFilters.add(bleScanFilter);

        scanner.startScan(bleScanFilters, bleScanSettings, scanCallback);
        scanning = true;
        // True only means that the scan started; the connection completes asynchronously and shows
        // through isConnected or the listener.
        return scanning;
    }

    @Override
    public boolean discoverUSBDevice(int deviceId, int vendorId) {
        return false;
    }

    @Override
    public void disconnect(){
        // This only asks the link to drop; statusText changes later, when onConnectionStateChange
        // reports the disconnect.
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    @Override
    public String connectionStatus() {
        return statusText;
    }

    @Override
    public boolean isConnected() {
        // Becomes true once service discovery has queued the notification descriptor write; an
        // error or a disconnect callback resets it.
        return statusText.equals("Connected");
    }

    @Override
    public String getConnectionRequest(String password) {

        // The password argument is inserted as the BluetoothDeviceName text; every other element
        // is fixed.
        String tstreamXML = "<?xml version=\"1.0\"?>\n" +
                "<TStream>\n" +
                "\t<Admin>\n" +
                "<HostOrIP>Validation</HostOrIP>" +
                "<IpPort>9000</IpPort>"+
                "<MerchantID>Validation</MerchantID>"+
                "<UserTrace>Validation</UserTrace>"+
                "<POSPackageID>Validation</POSPackageID>"+
                "<ComPort>1</ComPort>"+
                "<SequenceNo>0010010010</SequenceNo>"+
                "<DisplayTextHandle>00190510</DisplayTextHandle>"+
                "\t\t<TranCode>BluetoothDeviceKeepalive</TranCode>\n" +
                "\t\t<SecureDevice>EMV_VP3300_TORVIZO" + "</SecureDevice>\n" +
                "\t\t<BluetoothDeviceName>" + password + "</BluetoothDeviceName>\n" +

                "\t</Admin>\n</TStream>";

     return tstreamXML;
    }

    public static String getConnectionResponses(String cmd, String password) {

        // the response is wrapped in an RStream element
        String responseXml = "";
        // Any cmd containing "Error" selects the error body. For example, "ConnectError" gives
        // CmdStatus Error and "COULD NOT CONNECT TO DEVICE - " followed by the password; any other
        // cmd gives Success.
        if ((cmd.contains("Error"))) {
            responseXml =
                    "<CmdResponse>\n" +
                            "<ResponseOrigin>Client</ResponseOrigin>\n" +
                            "<DSIXReturnCode>003406 </DSIXReturnCode>\n" +
                            "<CmdStatus>Error</CmdStatus>\n" +
                            "<TextResponse>COULD NOT CONNECT TO DEVICE - " + password + "</TextResponse>\n" +
                            "</CmdResponse>\n";
        } else {
            responseXml =
                    "<CmdResponse>\n" +
                            "<ResponseOrigin>Client</ResponseOrigin>\n" +
                            "<DSIXReturnCode>000000</DSIXReturnCode>\n" +
                            "<CmdStatus>Success</CmdStatus>\n" +
                            "<TextResponse>CONNECTED TO DEVICE - " + password + "</TextResponse>\n" +
                            "</CmdResponse>\n";
        }
     return "<RStream>\n" + responseXml + "</RStream>";
    }

    @Override
    public String getConnectionResponse(String cmd, String password) {

        String data;

        data = VP3300BluetoothManager.getConnectionResponses(cmd, password);
        return data;
    }


    @Override
    public byte[] read(long msTimeout){

        byte[] response = null;

        // Waits for packets, then returns all of them joined into one array and empties both
        // buffers.
        if (lock != null) {
            byte [] tempResponse = new byte[MAXBUFFERSIZE];
            synchronized (lock) {
                try {
                    // The timeout becomes 20 ms wait slices, rounded up, with at least one: 1000
                    // ms gives 50 slices, 1010 ms gives 51, and 0 gives 1.
                    long loops = msTimeout / 20;
                    long remainder = msTimeout % 20;

                    if (remainder != 0) {
                        loops++;
                    }
                    if (loops < 1)loops = 1;
                    for (long x = 0; x < loops; x++) {
                        // The cancel packet is written inside the wait loop while lock is held,
                        // and writeChunks sleeps between chunks, so no notification can be
                        // assembled until the write returns.
                        if(cancelFlag){
                            cancelFlag = false;
                            byte[] canPkt = BluetoothUtils.grsiP2Command((byte)0x05, (byte)0x01, new byte[0] );
                            writeChunks(canPkt);
                        }
                        lock.wait(20);
                        // A ready packet ends the wait early; clearing the flag makes the next
                        // read wait for a new packet.
                        if (responseReady) {
                            responseReady = false;
                            break;
                        }
                    }
                    // This runs whether or not the wait ended early, so packets stored before the
                    // timeout are still returned. It also drops the bytes of any partial packet
                    // held in pendingChunks.
                    if(receivedResponses.size() > 0){
                        int size = receivedResponses.size();
                        int offset = 0;
                        for (int y = 0; y < size; y++) {
                            System.arraycopy(receivedResponses.get(y), 0, tempResponse, offset, receivedResponses.get(y).length);
                            offset +=  receivedResponses.get(y).length;
                        }
                        receivedResponses.clear();
                        pendingChunks.clear();
                        response = new byte[offset];
                        System.arraycopy(tempResponse, 0, response, 0, offset);
                        return response;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // When nothing arrived, or the wait was interrupted, an empty array is returned rather
        // than null.
        return "".getBytes();
    }

    /**
     * Waits the same way as read(long), but copies the packets into the caller's buffer and
     * returns the byte count. receivedResponses is not cleared, so a later call returns the same
     * packets again plus any new ones. The buffer must be large enough to hold them all.
     */
    public int read(byte[] tempResponse, long msTimeout){

        int offset = 0;
        int size = 0;

        if (lock != null) {
            synchronized (lock) {
                    try {
                        long loops = msTimeout / 20;
                        long remainder = msTimeout % 20;

                        if (remainder != 0) {
                            loops++;
                        }
                        if (loops < 1)loops = 1;
                        for (long x = 0; x < loops; x++) {
                            if(cancelFlag){
                                cancelFlag = false;
                                byte[] canPkt = BluetoothUtils.grsiP2Command((byte)0x05, (byte)0x01, new byte[0] );
                                writeChunks(canPkt);
                            }
                            lock.wait(20);
                            if (responseReady) {
                                responseReady = false;
                                break;
                            }
                        }
                        if(receivedResponses.size() > 0) {
                            size = receivedResponses.size();
                            offset = 0;
                            for (int y = 0; y < size; y++) {
                                System.arraycopy(receivedResponses.get(y), 0, tempResponse, offset, receivedResponses.get(y).length);
                                offset += receivedResponses.get(y).length;
                            }
                            return offset;
                        }
                    } catch (InterruptedException e) {
                        // An interrupted wait is reported as 0 bytes, the same as no data.
                        return 0;
                    }
                }
        }
        return 0;
    }

    @Override
    public boolean sendCommand(byte[] command, int msTimeout) {

        // Nothing is written until service discovery has set the status to Connected.
        if(!isConnected()){
            return false;
        }

        // wait until an incoming notification has been handled
        while (receiving) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Stale fragments, old packets and a pending cancel are dropped so that the wait below and
        // a later read see only the reply to this command.
        pendingChunks.clear();
        receivedResponses.clear();
        assembledBytes = null;
        cancelFlag = false;
        boolean res = writeChunks(command);
        // If any chunk fails after its retries, this returns without waiting.
        if(!res)return false;
        responseReady = false;
        if (lock != null) {
            synchronized (lock) {
                long loops = msTimeout / 20;
                long remainder = msTimeout % 20;

                if (remainder != 0) {
                    loops++;
                }
                if (loops < 1)loops = 1;

                // Waits up to msTimeout, in 20 ms slices, for the notifyAll from assembleResponse.
                // responseReady is left set, so a following read returns after its first slice.
                for (long x = 0; x < loops; x++) {
                    try {
                        lock.wait(20);
                        if (responseReady) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
        }
        // True means that the command was written; it is also returned on a timeout, so callers
        // learn from read whether a reply came.
        return true;
    }

    @Override
    public boolean isInterfaceEnabled() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        } else {
            return false;
        }
    }

    //----------------- Utilities -----------------------------------------------------

    static void stopScan(VP3300BluetoothManager bluetoothManager) {
        // The scanner is stopped only while a scan runs on an enabled adapter. The callback and
        // the scanning flag are reset in every case, so discoverDevice can start fresh.
        if (bluetoothManager.scanning && bluetoothManager.bluetoothAdapter != null &&
                bluetoothManager.bluetoothAdapter.isEnabled() && bluetoothManager.scanner != null) {
            bluetoothManager.scanner.stopScan(bluetoothManager.scanCallback);
            if (!bluetoothManager.devices.isEmpty()) {
                for (String key : bluetoothManager.devices.keySet()) {
                }
            }
        }
        bluetoothManager.scanCallback = null;
        bluetoothManager.scanning = false;
        bluetoothManager.handler = null;
    }


    /**
     * Sends data as consecutive writes of at most 20 bytes to the characteristic, pausing after
     * each write. It returns false on null data, no GATT link, no characteristic, a chunk that
     * fails three times, or any exception.
     */
    private boolean writeChunks (byte[] data) {

        if (data == null) {
            return false;
        }
        // BLE not connected, not having discovered services or the characteristic
        // is not recognized
        if (gatt == null) {
            return false;
        }
        try {
           if (characteristic == null) {
                   return false;
            }

            int dataSize = data.length;
            // Example: 45 bytes gives 2 full chunks plus 5 left over, so 3 writes of 20, 20 and 5.
            // 40 bytes gives 2 writes, and 0 bytes gives no writes and returns true.
            int loopCount = dataSize / 20;
            int leftOvers = dataSize % 20;

            if (leftOvers > 0) {
                loopCount++; // loop one more time if there are bytes left
            } else if (leftOvers == 0 && dataSize == 20) {
                loopCount = 1; // even iteration and even data we only want one iteration
            }

            int charCount = 0;
            for (int index = 0; index < loopCount; index++) {
                int iterSize = 20;
                // Only the last chunk is shorter, and only when the length is not a multiple of
                // 20.
                if (index == loopCount - 1 && leftOvers > 0) {
                        iterSize = leftOvers;
                }
                byte[] sendBytes = new byte[iterSize];
                System.arraycopy(data, charCount, sendBytes, 0, iterSize);
                // Android's GATT accepts one outstanding operation at a time, so
                // writeCharacteristic can return false while the previous chunk is still in
                // flight; up to three tries with 150 ms pauses give it time.
                characteristic.setValue(sendBytes);
            boolean writeSucceeded = false;
                // retry the write up to three times
                for(int attempt = 0; attempt < 3; attempt++){
                        writeSucceeded = gatt.writeCharacteristic(characteristic);
                   if(writeSucceeded){
                       break;
                   }
                    // small sleep before retrying
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // give up if this chunk could not be written
                if(!writeSucceeded) {
                    return false;
                }

                charCount += iterSize;
                // A 50 ms pause follows every chunk, including the last, so a 45-byte command
                // takes at least 150 ms.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
           }

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Called for each notification fragment. It appends the fragment, rebuilds assembledBytes from
     * all pending fragments, and moves at most one complete packet into receivedResponses, waking
     * any waiter on lock.
     */
    static boolean assembleResponse(VP3300BluetoothManager bluetoothManager, byte[] response) {

        if ((bluetoothManager.lock != null) && (bluetoothManager.pendingChunks != null)) {
          synchronized (bluetoothManager.lock) {

                    bluetoothManager.pendingChunks.add(response);
                    int collectedItems = bluetoothManager.pendingChunks.size();
                    int totalCount = 0;
                    int offset;
                    for (int index = 0; index < collectedItems; index++) {
                        totalCount += bluetoothManager.pendingChunks.get(index).length;
                    }
                    bluetoothManager.assembledBytes = new byte[totalCount];
                    offset = 0;
                    for (int index = 0; index < collectedItems; index++) {
                        System.arraycopy(bluetoothManager.pendingChunks.get(index), 0, bluetoothManager.assembledBytes, offset, bluetoothManager.pendingChunks.get(index).length);
                        offset += bluetoothManager.pendingChunks.get(index).length;
                    }

                    // check if we have enough data to examine
              if ((totalCount >= 14) && bluetoothManager.assembledBytes[0] == 0x56) {
                  // get the full packet length
                  int pktLenHigh = (bluetoothManager.assembledBytes[12]) & 0xFF;
                  int pktLenLow = (bluetoothManager.assembledBytes[13]) & 0xFF;
                  // A packet is recognised by 0x56 in the first byte and a 14-byte header whose
                  // bytes 12 and 13 hold a big-endian payload length; 2 CRC bytes follow the
                  // payload. For example, 0x01 and 0x02 give 258 + 14 + 2 = 274 bytes.
                  int finalLength = ((pktLenHigh << 8) | pktLenLow) + 14 + 2/*CRC*/;

                        // check if we have enough data to send to the api
                        if (totalCount >= finalLength) {

                            // An exact fit stores assembledBytes whole; a surplus splits off the
                            // first finalLength bytes.
                            if (totalCount == finalLength) {
                               // save the complete response
                                bluetoothManager.receivedResponses.add(bluetoothManager.assembledBytes);

                                // disregard the bytes left by the current pkt
                                bluetoothManager.pendingChunks.clear();
                                bluetoothManager.responseReady = true;

                                bluetoothManager.lock.notifyAll();
                            } else {
                                // bytes left over the next packet
                                byte[] newResponse = new byte[finalLength];
                                System.arraycopy(bluetoothManager.assembledBytes, 0, newResponse, 0, finalLength);

                               // save the complete response
                                bluetoothManager.receivedResponses.add(newResponse);

                                // Only one packet is taken per call. With finalLength 26 and
                                // totalCount 30, the last 4 bytes stay as the only pending chunk
                                // and wait for the next fragment, even if they already hold a
                                // whole packet.
                                int remaining = totalCount - finalLength;
                                byte [] bytesLeft = new byte[remaining];
                                System.arraycopy(bluetoothManager.assembledBytes, finalLength, bytesLeft, 0, remaining);

                                bluetoothManager.pendingChunks.clear();
                                bluetoothManager.pendingChunks.add(bytesLeft);
                                bluetoothManager.responseReady = true;

                                bluetoothManager.lock.notifyAll();
                            }
                        }
                    } else {
                        // With fewer than 14 bytes, or a different first byte, the fragment stays
                        // pending and only characteristicChanged is cleared. A short header
                        // completes as more fragments arrive.
                        bluetoothManager.characteristicChanged = false;
                    }
                }
            }
            // True is returned on every path, whether or not a packet was completed.
            return true;
        }


    /**
     * Can run on a Bluetooth callback thread or the discovery thread, so the listener must not
     * assume the UI thread.
     */
    public void setConnectionStatus(String status) {

        statusText = status;
        if (listener != null) {
            listener.onChange();
        }
    }

    @Override
    public void setCancelFlag(boolean status) {

        cancelFlag = status;
    }
    @Override
    public boolean getCancelFlag() {

        return cancelFlag;
    }

    /**
     * Returns the same value as getCancelFlag.
     */
    public boolean isCancelFlag() {
        return cancelFlag;
    }

    private class ScanResultListener extends ScanCallback
    {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            // The scan is stopped before connecting to the first reported device.
            stopScan(VP3300BluetoothManager.this);
            BluetoothDevice device = result.getDevice();
            connectDevice(VP3300BluetoothManager.this, device);
        }
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }
        @Override
        public void onScanFailed(int errorCode) {
            // discoverDevice has already returned true, so a failed scan shows only as a status
            // that never reaches Connected.
            stopScan(VP3300BluetoothManager.this);
        }
    }

    private class GattEventCallback extends BluetoothGattCallback
    {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            super.onConnectionStateChange(gatt, status, newState);

            // GATT_FAILURE also closes the stored GATT object, so only a new scan and
            // connectDevice can bring the link back; other error codes only set the status.
            if (status == BluetoothGatt.GATT_FAILURE) {
                setConnectionStatus("Disconnected");
                if (VP3300BluetoothManager.this.gatt != null) {
                    VP3300BluetoothManager.this.gatt.disconnect();
                    VP3300BluetoothManager.this.gatt.close();
                }
                return;
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                setConnectionStatus("Disconnected");
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery completes in onServicesDiscovered, which enables
                // notifications.
                gatt.discoverServices();
                gatt.getServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setConnectionStatus("Disconnected");
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {

            super.onServicesDiscovered(gatt, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            // The characteristic setup runs on a new thread, and this callback returns without
            // waiting for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                  for (BluetoothGattService service : gatt.getServices()) {
                    // The field is assigned for each service examined. It ends as the first
                    // service's SPS_CHARAC whose notifications could be enabled, or else as the
                    // lookup result of the last service, which is null if that service lacks it.
                    characteristic = service.getCharacteristic(SPS_CHARAC);
                      if (characteristic != null) {
                            boolean found = VP3300BluetoothManager.this.gatt.setCharacteristicNotification(characteristic, true);
                            if (!found) {
                                continue;
                            } else {
                                found = true;
                            }

                            if (found) {
                                BluetoothGattDescriptor ccc = characteristic.getDescriptor(CCC);
                                ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                boolean ok = VP3300BluetoothManager.this.gatt.writeDescriptor(ccc);

                                if (ok) {
                                    // Connected is set as soon as the descriptor write is queued;
                                    // onDescriptorWrite does not confirm it.
                                    setConnectionStatus("Connected");
                                }
                            }
                            break; // we looped until we found the one we wanted
                        }
                    }
                    if (characteristic == null) {

                    }
                }
            }).start();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

            super.onCharacteristicRead(gatt, characteristic, status);
            // A failed read sets the status to Disconnected without closing the link.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristic(characteristic);
            } else {
                setConnectionStatus("Disconnected");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            super.onCharacteristicWrite(gatt, characteristic, status);

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Every notification is handled on the Bluetooth callback thread, which is blocked for
            // at least 50 ms per fragment.
            handleCharacteristic(characteristic);
        }

        private void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
            // This synchronizes on the callback object rather than on lock, so notifications are
            // serialized among themselves; lock is taken inside assembleResponse.
            synchronized(this) {
                receiving = true;

                byte[] rawBytes = characteristic.getValue(); // rawBytes holds the response

                // Null and empty values are ignored and clear receiving at once.
                if (rawBytes == null) {
                    receiving = false;
                    return;
                } else if (rawBytes.length == 0) {
                    receiving = false;
                    return;
                }else {
                    characteristicChanged = true;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                    // The fragment is passed to assembleResponse only after a 50 ms pause.
                    assembleResponse(VP3300BluetoothManager.this, rawBytes);
                }
                receiving = false;
            }
        }
    }

    // ---------------------- static tools ----------------------------------------------
    static void connectDevice(VP3300BluetoothManager manager, BluetoothDevice device) {

        // Each connection gets a new callback, and any earlier GATT object is closed before a new
        // one replaces it.
        manager.gattCallback = manager.new GattEventCallback();
        if (manager.gatt != null) {
            manager.gatt.close();
        }
        // autoConnect is true, so the connection completes whenever the device becomes available;
        // the callback requests service discovery again once STATE_CONNECTED arrives.
        manager.gatt = device.connectGatt(manager.context, true, manager.gattCallback);
        manager.gatt.discoverServices();
    }

    public ChangeListener getListener() {
        return listener;
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }
}

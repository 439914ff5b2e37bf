/*
 * Talks to a device through Android USB host APIs: finds it by product and vendor id, obtains user
 * permission, and exchanges 64-byte packets over interrupt endpoints. Discovery blocks until
 * PermissionReceiver records the user's answer in the static HAS_PERMISSION, then opens the device
 * and claims its last interface. sendCommand frames a command as one length-prefixed packet or as
 * packets each led by a control byte, keeping the raw command in lastSent; read reassembles a
 * reply, strips each packet's first byte and waits until byte 10 matches lastSent.
 */
package com.torvizo.device_connection.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.torvizo.device_connection.IDeviceConnectionManagement;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class VP3300UsbManager implements IDeviceConnectionManagement {

    private enum PermissionState { ALLOWED, DENIED, NOT_SET, WAITING_FOR_USER }

    /**
     * Shared by all instances, written by the broadcast receiver while discovery polls it, hence
     * volatile.
     */
    public static volatile PermissionState HAS_PERMISSION = PermissionState.NOT_SET;

    private UsbDevice device;
    private UsbInterface usbInterface = null;
    private UsbManager usbManager;
    private UsbDeviceConnection connection = null;
    private PendingIntent permissionIntent;
    private UsbEndpoint outEndpoint, inEndpoint;
    private Context context;
    private int vendorId = 0;
    private int productId = 0;
    /**
     * Raw packets of a reply, control bytes included; zeroed at the start of each read attempt.
     */
    private byte[] readBuffer = new byte[4096];
    /**
     * Copy of the last command as passed in, before framing; read compares its byte 10 with the
     * reply.
     */
    private byte[] lastSent = new byte[4096];
    private boolean cancelFlag = false;

    @Override
    public String getConnectionRequest(String s) {
        return null;
    }

    @Override
    public String getConnectionResponse(String s, String s1) {
        return null;
    }

    private interface PermissionHandler { }

    private class PermissionReceiver extends BroadcastReceiver {

        private final PermissionHandler listener;

        public PermissionReceiver(PermissionHandler listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras "device" and "permission" are the ones UsbManager attaches to a
            // permission result, the latter true when the user granted access.
            if (intent.getAction().equals("com.torvizo.device_connection.usb.USB_PERMISSION")) {
                synchronized(this) {
                    UsbDevice usbDevice = intent.getParcelableExtra("device");
                    // Any other answer, including a missing extra, counts as denied, which also
                    // ends the wait in discoverUSBDevice.
                    if (intent.getBooleanExtra("permission", false)) {
                        HAS_PERMISSION = PermissionState.ALLOWED;
                    } else {
                        HAS_PERMISSION = PermissionState.DENIED;
                    }

                }
            }
        }
    }

    private BroadcastReceiver permissionReceiver = new PermissionReceiver(new PermissionHandler() {});

    /**
     * The PendingIntent carries the same action the receiver is registered for, so answers to
     * permission requests made with it reach PermissionReceiver.
     */
    public VP3300UsbManager(Context _context) {

        context = _context;

        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.torvizo.device_connection.usb.USB_PERMISSION"), 0);
        context.registerReceiver(permissionReceiver, new IntentFilter("com.torvizo.device_connection.usb.USB_PERMISSION"));
    }

    /**
     * Connected means a device with the stored ids is attached and permission is held; it does not
     * look at whether connection is open. The ids are positive only after discovery, which also
     * sets usbManager.
     */
    @Override
    public String connectionStatus() {

        if (vendorId > 0 && productId > 0) {

            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator i = deviceList.values().iterator();

            while (i.hasNext()) {
                UsbDevice usbDevice = (UsbDevice) i.next();
                if (usbDevice.getVendorId() == vendorId && usbDevice.getProductId() == productId) {
                    if (!usbManager.hasPermission(usbDevice)) {

                        return "Disconnected";
                    } else {

                        return "Connected";
                    }
                }
            }
        }

        return "Disconnected";
    }

    @Override
    public void disconnect() {
        // The stored ids are kept, so connectionStatus still reflects attachment and permission
        // after this.
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    /**
     * The first string is parsed as the product id and the second as the vendor id, both decimal;
     * a non-numeric string makes Integer.parseInt throw NumberFormatException.
     */
    @Override
    public boolean discoverDevice(String pid, String vid) {

        int vid_int = Integer.parseInt(vid);
        int pid_int = Integer.parseInt(pid);

        return discoverUSBDevice(pid_int, vid_int);
    }

    /**
     * A matching device that already has permission is taken at once; otherwise permission is
     * requested and the call blocks for the answer. Returns true only when a device was opened and
     * an inbound interrupt endpoint found; the outbound endpoint is not checked.
     */
    @Override
    public boolean discoverUSBDevice(int pid, int vid) {

        if (usbManager == null) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }

        vendorId = vid;
        productId = pid;

        UsbDevice tempDevice = null;
        device = null;
        // Reset so an answer from an earlier discovery cannot end the wait below.
        HAS_PERMISSION = PermissionState.NOT_SET;

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator i = deviceList.values().iterator();

        while (i.hasNext()) {
            UsbDevice usbDevice = (UsbDevice) i.next();

            // Each matching device without permission gets its own request, and tempDevice ends up
            // as the last match.
            if (usbDevice.getVendorId() == vendorId && usbDevice.getProductId() == productId) {
                tempDevice = usbDevice;

                if (usbManager.hasPermission(usbDevice)) {
                    device = tempDevice;
                    HAS_PERMISSION = PermissionState.ALLOWED;
                    break;
                } else {
                    usbManager.requestPermission(usbDevice, permissionIntent);
                    HAS_PERMISSION = PermissionState.WAITING_FOR_USER;
                }
            }
        }

        // Only the receiver moves the state out of WAITING_FOR_USER; registered without a handler
        // it runs on the main thread, so this loop ends only when discovery runs on another
        // thread.
        while (HAS_PERMISSION == PermissionState.WAITING_FOR_USER) { // wait for the permission broadcast
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // On denial device stays null and the method returns false.
        if (HAS_PERMISSION == PermissionState.ALLOWED) {
            device = tempDevice;
        }

        if (device == null) {
            return false;
        }

        usbInterface = device.getInterface(device.getInterfaceCount() - 1);
        connection = usbManager.openDevice(device);

        if (connection == null) {
             return false;
        } else {
            // Forcing the claim detaches any kernel driver bound to that interface.
            connection.claimInterface(usbInterface, true);

            for (int e = 0; e < usbInterface.getEndpointCount(); ++e) {
                // Type 3 and directions 128 and 0 are UsbConstants.USB_ENDPOINT_XFER_INT,
                // USB_DIR_IN and USB_DIR_OUT.
                if (usbInterface.getEndpoint(e).getType() == 3) {
                    if (usbInterface.getEndpoint(e).getDirection() == 128) {
                        inEndpoint = usbInterface.getEndpoint(e);
                    } else if (usbInterface.getEndpoint(e).getDirection() == 0) {
                        outEndpoint = usbInterface.getEndpoint(e);
                    }
                }
            }

            if (inEndpoint != null) {

                return true;
            }

            return false;
        }
    }

    @Override
    public synchronized boolean getCancelFlag() {
        return cancelFlag;
    }

    @Override
    public boolean isConnected() {
        return connectionStatus() == "Connected";
    }

    @Override
    public boolean isInterfaceEnabled() {
        return true;
    }

    /**
     * Returns true whenever a connection is open, whatever bulkTransfer reported; command must be
     * non-null, since its length is read before any check.
     */
    @Override
    public boolean sendCommand(byte[] command, int port) {

        int transferReturn = 0;

        if (connection != null) {
            setCancelFlag(false);

            int bytesLength = command.length;

            if (bytesLength > 0 && connection != null) {

                // Commands of 64 bytes or more are split into packets of one control byte and up
                // to 63 data bytes.
                if (bytesLength >= 64) {

                    // For 100 bytes this is 100 + 1 + 1 = 102, that is two packets.
                    int totalLength = bytesLength + ((bytesLength - 1) / 63) + 1; //add a byte for every 63 of length plus a byte for control array// 
                    byte[] newCommand = new byte[totalLength];

                    int offsetCounter = 0;
                    int bytesRemaining = 0;
                    byte control = (byte) 63;
                    for (int i = 0; i < totalLength; i++) {

                        // Every 64th position starts a packet with a control byte: 0xBF when more
                        // than 64 bytes remain, 63 when exactly 64 remain, otherwise bytesLength %
                        // 63. For 100 bytes, position 0 gets 0xBF and position 64, with 38
                        // remaining, gets 37, followed by command bytes 63 to 99.
                        if (i % 64 == 0) {

                            offsetCounter++;
                            bytesRemaining = totalLength - i;

                            if (bytesRemaining > 64) {
                                control = (byte) 191; //0xBF - non terminal//
                            } else if (bytesRemaining < 64) {
                                control = (byte) (bytesLength % 63);
                            } else {
                                control = (byte) 63;
                            }

                            newCommand[i] = control;

                        } else {
                            // offsetCounter equals the number of control bytes written so far, so
                            // i - offsetCounter maps back to the command index.
                            newCommand[i] = command[i - offsetCounter]; //to keep it simple just index value...shift for offset//
                        }

                    }

                    byte[] temp = null;
                    int offset = 0;

                    while (offset * 64 < newCommand.length) {

                        // Each chunk is a fresh 64-byte array, so the final partial packet is
                        // zero-padded and still sent as 64 bytes.
                        temp = new byte[64];

                        if ((offset + 1) * 64 > (newCommand.length)) {
                            System.arraycopy(newCommand, offset * 64, temp, 0, newCommand.length - (offset * 64));
                        } else {
                            System.arraycopy(newCommand, offset * 64, temp, 0, 64);
                        }

                        offset++;

                        // Each packet gets a 2300 ms timeout; the result is overwritten per pass
                        // and not checked.
                        transferReturn = connection.bulkTransfer(this.outEndpoint, temp, temp.length, 2300);
                    }

                    System.arraycopy(command, 0, lastSent, 0, command.length);

                    return true;

                } else {
                    // Short commands fit one packet: a length byte, the command, then zeros up to
                    // 64 bytes.
                    byte[] requestPacket = new byte[64];

                    requestPacket[0] = (byte) bytesLength;
                    System.arraycopy(command, 0, requestPacket, 1, bytesLength);

                    for (int i = (bytesLength + 1); i < requestPacket.length; i++) {
                        requestPacket[i] = 0;
                    }

                    int attempts = 0;

                    // Retries up to 10 times until a transfer reports bytes sent; the result is
                    // folded to 1 or 0 only for this loop test.
                    do {
                        transferReturn = connection.bulkTransfer(this.outEndpoint, requestPacket, requestPacket.length, 2300);
                        transferReturn = transferReturn > 0 ? 1 : 0;

                        attempts++;

                    } while (transferReturn <= 0 && attempts < 10);
                }

            }

            System.arraycopy(command, 0, lastSent, 0, command.length);

            return true;
        }

        return false;
    }

    @Override
    public synchronized void setCancelFlag(boolean newCancelFlag) {
        cancelFlag = newCancelFlag;
    }

    /**
     * Each attempt gathers packets into readBuffer, assembles the reply in bytes and accepts it
     * only if byte 10 matches the last command; attempts repeat until a match, the timeout in
     * milliseconds or a cancel. Cancel or timeout returns the single byte 0x00, also when the last
     * reply seen did not match.
     */
    @Override
    public byte[] read(long timeout) {

        int fullResponse = 0;
        int lengthOfResponse = 0;
        byte[] bytes = new byte[4096];
        long startTime = System.currentTimeMillis();
        long endTime = startTime;
        while ((endTime - startTime) <= timeout && !getCancelFlag()) {

            if (connection != null) {

                Arrays.fill(readBuffer, (byte) 0x00);

                byte[] readBufferLocal = new byte[64];
                int length = 0;
                boolean receivedLength = false;
                boolean failed = false;
                int arrayOffset = 0;
                int numPackets = 0;

                while (!receivedLength && length != -1 && !getCancelFlag()) { // read packets until the length given in the header is covered //

                    // Each transfer waits up to 300 ms; a result of -1 ends gathering, and any
                    // other length than 64 is ignored while the loop tries again.
                    length = connection.bulkTransfer(this.inEndpoint, readBufferLocal, readBufferLocal.length, 300);

                    if (length == 64) { // only full 64-byte packets are kept //

                        // Once arrayOffset passes 4096 the packet is not stored and gathering
                        // stops; at exactly 4096 the copy overruns readBuffer and the attempt is
                        // marked failed.
                        if (arrayOffset <= 4096) {

                            try {
                                System.arraycopy(readBufferLocal, 0, readBuffer, arrayOffset, 64);
                            } catch (ArrayIndexOutOfBoundsException ex) {

                                failed = true;

                                break;
                            }

                            // Bytes 13 and 14 of the first raw packet, control byte included, give
                            // the big-endian payload length.
                            if (arrayOffset == 0) {
                                lengthOfResponse = (readBuffer[13] & 0xff) << 8 | (readBuffer[14] & 0xff);
                            }

                            arrayOffset += 64;
                            numPackets++;

                            // Each packet adds one control byte, hence numPackets in the bound:
                            // with a length of 100 the target is 117 after one packet, so a second
                            // is read, and 128 meets the new target of 118.
                            if (arrayOffset < lengthOfResponse + 16 + numPackets) {
                                continue;
                            }
                        }

                        receivedLength = true;
                    }
                }

                if (numPackets > 0 && !failed) {

                    // Adds 16 bytes of framing to the payload length, so 100 gives fullResponse
                    // 116.
                    lengthOfResponse = lengthOfResponse + (36 - 22);
                    fullResponse = lengthOfResponse + 2;
                } else {

                    fullResponse = 0;
                }

                if (numPackets >= 1 && !failed){

                    // Copies 63 data bytes per packet, skipping each control byte; the last packet
                    // supplies only what remains, so for 116 bytes packet 1 gives 53 bytes from
                    // offset 65.
                    for (int i = 0; i < numPackets; i++) {

                        if (numPackets == 1){

                            boolean zeroFound = true;

                            for (int j = 0; j < readBufferLocal.length; j++) { // a single all-zero packet counts as no response //
                                if (readBuffer[j] != 0) {
                                    zeroFound = false;
                                }
                            }

                            if (zeroFound) {

                                lengthOfResponse = 0;
                                fullResponse = 0;

                                break;
                            }
                        }

                        if (i == numPackets - 1) {

                            // Replies larger than the 4096-byte assembly buffer are dropped.
                            if (fullResponse > 4096) {
                                fullResponse = 0;

                                break;
                            }

                            try {
                                System.arraycopy(readBuffer, (i * 64) + 1, bytes, i * 63, fullResponse - (i * 63));

                            } catch (ArrayIndexOutOfBoundsException ex) {
                                fullResponse = 0;

                                break;
                            }
                        } else {


                            try {

                                System.arraycopy(readBuffer, (i * 64) + 1, bytes, i * 63, 63);

                            } catch (ArrayIndexOutOfBoundsException ex) {
                                fullResponse = 0;

                                break;
                            }
                        }
                    }
                } else {

                    fullResponse = 0;
                }

            } else {

                fullResponse = 0;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            if (fullResponse > 0) {

                // keep waiting while byte 10 of the response differs from the last command sent //
                if (fullResponse > 12) {

                    // lastSent holds the unframed command and bytes has its control bytes
                    // stripped, so both are compared at index 10.
                    if (bytes[10] != lastSent[10]) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }

                        endTime = System.currentTimeMillis();

                        // Skips the 50 ms sleep below, since this branch has already slept.
                        continue;
                    } else {

                        break;
                    }
                } else { // too short for this check, return it as is //

                    break;
                }
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            endTime = System.currentTimeMillis();
        }

        if (getCancelFlag() || (endTime - startTime) > timeout) {

            return new byte[]{0x00};

        } else if (fullResponse > 0) {

            byte[] replyBuffer = new byte[fullResponse];

            System.arraycopy(bytes, 0, replyBuffer, 0, fullResponse);

            return replyBuffer;
        }

        return null;

    }
}

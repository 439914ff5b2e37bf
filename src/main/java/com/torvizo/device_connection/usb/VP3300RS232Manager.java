/*
 * Talks to a device over a fixed serial device node, exchanging data as 64-byte records whose
 * first byte is a marker and whose other 63 bytes carry data. sendCommand passes the command
 * through StringUtils, splits the result into marked records when it exceeds 64 bytes, and writes
 * it between two configurable delays. read polls the port, takes a length from bytes 13 and 14 of
 * the first record, and gathers further records until that length plus 16 bytes is collected. The
 * reading and closing flags let close() wait for a stream operation in progress before it releases
 * the port.
 */
package com.torvizo.device_connection.usb;

import android.content.Context;

import android_serialport_api.SerialPort;

import com.torvizo.device_connection.IDeviceConnectionManagement;
import com.torvizo.device_connection.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VP3300RS232Manager implements IDeviceConnectionManagement {

    /**
     * Milliseconds slept after and before every send; both are static, so a change affects every
     * instance.
     */
    public static int postSendDelay = 300;
    public static int preSendDelay = 0;
    /**
     * Incremented on every read call and never reset here.
     */
    public static int readCount = 0;
    /**
     * Number of 50 ms polls of available() before an attempt gives up, so 6 means about 300 ms of
     * waiting per record.
     */
    public static int readTries = 6;

    private SerialPort serialPort = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Receives a copy of each encoded command, written from index 0 without resizing.
     */
    private byte[] commandBuffer = new byte[4096];
    /**
     * True while a read or write on the streams is under way; close() spins until it drops.
     */
    private boolean reading = false;
    /**
     * Set by close() so reads and writes start no new stream operations; only discoverRS232Device
     * clears it when it opens a port.
     */
    private boolean closing = false;
    /**
     * Cleared at the start of each sendCommand and checked throughout read; the synchronized
     * accessors let another thread stop a pending read.
     */
    private boolean cancelFlag = false;

    public VP3300RS232Manager(Context _context)
    {

    }

    /**
     * Waits in 50 ms steps until no stream operation is flagged, then closes the port and drops
     * the streams so connectionStatus reports Disconnected. The sleep comes before the first
     * check, so close takes at least 50 ms.
     */
    public boolean close() {
        closing = true;
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!reading) {
                break;
            }
        }

        if (serialPort != null) {
            serialPort.close();

            serialPort = null;
            inputStream = null;
            outputStream = null;
        }

        System.gc();

        return true;
    }

    @Override
    public String connectionStatus() {

        if (serialPort == null) {
            return "Disconnected";
        } else {
            return "Connected";
        }
    }

    @Override
    public boolean discoverDevice(String vendorId, String productId) {

        // Both discovery entry points ignore the ids and open the single serial node.
        return discoverRS232Device();
    }

    public boolean discoverRS232Device() {

        // A call while a port is already held returns true without reopening it or replacing the
        // streams.
        if (serialPort == null) {
            closing = false;

            try {

                // Opens the fixed node at 115200 baud; the third argument is handed to SerialPort
                // as its flags value.
                serialPort = new SerialPort(new File("/dev/ttyHSL3"), 115200, 2);

            } catch (SecurityException ex) {

                // Either failure leaves the manager disconnected and reports false.
                serialPort = null;
                return false;

            } catch (IOException ex) {

                serialPort = null;
                return false;

            }

            this.inputStream = serialPort.getInputStream();
            this.outputStream = serialPort.getOutputStream();
        }

        return true;
    }

    @Override
    public boolean discoverUSBDevice(int vendorId, int productId) {

        return discoverRS232Device();
    }

    @Override
    public void disconnect() {

    }

    @Override
    public synchronized boolean getCancelFlag() {
        return cancelFlag;
    }

    @Override
    public boolean isConnected() {
        // The reference comparison holds because both sides are the same string literal, which
        // Java interns.
        return connectionStatus() == "Connected";
    }

    @Override
    public boolean isInterfaceEnabled() {
        // True unless SerialPort.FAILED_TO_LOAD_LIB is set.
        return !SerialPort.FAILED_TO_LOAD_LIB;
    }

    /**
     * Repeats attempts until a full reply is assembled, the timeout in milliseconds passes or the
     * cancel flag is set; each attempt also sleeps at least 100 ms. A timeout or cancel yields the
     * single byte 0x00, otherwise the reply with each record's marker byte removed.
     */
    @Override
    public byte[] read(long timeout) {

        readCount++;

        byte[] bytes = new byte[4096];
        long startTime = System.currentTimeMillis();
        long endTime = startTime;
        int lengthOfResponse = 0;
        int fullResponse = 0;

        while ((endTime - startTime) <= timeout && !getCancelFlag()) {

            boolean complete = false;
            lengthOfResponse = 0;

            if (serialPort != null && inputStream != null) {

                byte[] readBuffer = new byte[64];

                if (!closing) {

                    reading = true;
                    int available = 0;
                    int tries = 0;

                    try {
                        // Data first seen on the last poll leaves tries equal to readTries, so the
                        // check below treats the attempt as empty.
                        while (available == 0 && tries < readTries && !getCancelFlag()) {

                            available = inputStream.available();

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException ex) {
                                //Continue
                            }
                            tries++;
                        }

                        if (tries < readTries && !getCancelFlag()) {
                            lengthOfResponse = inputStream.read(readBuffer);
                        } else {
                            lengthOfResponse = 0;
                        }

                    } catch (IOException ex) {
                        //Continue
                    }

                    reading = false;
                }

                if (lengthOfResponse > 0) {

                    // Bytes 13 and 14 of the raw record, marker included, form a big-endian
                    // payload length; 0x00 and 0x14 give 20, so fullResponse is 36 and fits in one
                    // record.
                    lengthOfResponse = readBuffer[13] & 0xff;
                    lengthOfResponse = lengthOfResponse << 8;
                    lengthOfResponse = lengthOfResponse | (readBuffer[14] & 0xff);

                    fullResponse = lengthOfResponse + 16; // payload length plus 16 bytes of framing

                    // 63 is the data one record carries after its marker byte, so anything longer
                    // needs follow-up records.
                    if (fullResponse <= 63) {

                        System.arraycopy(readBuffer, 1, bytes, 0, fullResponse);

                        complete = true;

                    } else {

                        System.arraycopy(readBuffer, 1, bytes, 0, 63);

                        // With a payload length of 100, fullResponse is 116: the first record
                        // gives 63 bytes and the next one is the last, supplying the remaining 53.
                        int bytesRead = 63;

                        while (true) {

                            int bytesRemaining = fullResponse - bytesRead;
                            boolean lastRecord = bytesRemaining <= 63 || getCancelFlag();

                            // Stops assembling once close() has begun, leaving the reply
                            // incomplete so it is discarded below.
                            if (closing) {
                                break;
                            }

                            reading = true;

                            int available = 0;
                            int tries = 0;

                            try {

                                while (available == 0 && tries < readTries && !getCancelFlag()) {
                                    available = inputStream.available();

                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException ex) {
                                    }

                                    tries++;
                                }

                                if (tries < readTries && !getCancelFlag()) {
                                    // a record can come in pieces: read until it holds what this pass copies
                                    int got = 0;
                                    while (got < Math.min(readBuffer.length, bytesRemaining + 1)) {
                                        int n = inputStream.read(readBuffer, got, readBuffer.length - got);
                                        if (n < 0) break;
                                        got += n;
                                    }
                                } else {
                                    reading = false;
                                    break;
                                }

                            } catch (IOException ex) {
                                //Continue
                            }

                            reading = false;

                            if (lastRecord) {
                                // The final copy is kept only when the whole reply fits the
                                // 4096-byte assembly buffer; otherwise the reply is dropped.
                                if (fullResponse <= 4096) {
                                    System.arraycopy(readBuffer, 1, bytes, bytesRead, bytesRemaining);
                                    complete = true;
                                }
                                break;
                            }

                            // Stops before a middle record would overflow the assembly buffer,
                            // leaving the reply incomplete.
                            if ((bytesRead + 63) > 4096) {
                                break;
                            } else {
                                System.arraycopy(readBuffer, 1, bytes, bytesRead, 63);
                            }

                            bytesRead = bytesRead + 63;
                        }
                    }

                }
            }

            // A reply that was not fully assembled is discarded, so no partial data is returned
            // and the outer loop tries again.
            if (!complete) {
                fullResponse = 0;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A complete reply ends the loop after the 100 ms pause; otherwise another 50 ms
            // passes before the next attempt.
            if (fullResponse > 0) {
                break;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            endTime = System.currentTimeMillis();
        }

        if (getCancelFlag() || (endTime - startTime) > timeout) {
            return new byte[] {0x00};
        } else if (fullResponse > 0) {
            byte[] replyBuffer = new byte[fullResponse];
            System.arraycopy(bytes, 0, replyBuffer, 0, fullResponse);

            return replyBuffer;
        }

        return null;

    }

    /**
     * Returns true whenever the port is open, whether or not the writes succeeded, and false only
     * when no port is held; both delays apply even when command is null.
     */
    @Override
    public boolean sendCommand(byte[] command, int port) {

        if (serialPort != null) {

            //delay before send //

            try {
                Thread.sleep(preSendDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Clearing the flag here means a cancel raised before this send does not stop the
            // following read.
            setCancelFlag(false);

            if (command != null) {
                // The command goes through StringUtils.base16Encode and makeCommand; that result,
                // not the raw bytes, is written and kept in commandBuffer.
                byte[] commandBytes = StringUtils.makeCommand(StringUtils.base16Encode(command));

                int bytesLength = commandBytes.length;

                if (bytesLength > 0 && serialPort != null && outputStream != null) {

                    // Results of up to 64 bytes go out in one write; longer ones are rebuilt as
                    // 64-byte records.
                    if (bytesLength > 64) {
                        byte[] newCommand = null;

                        // The first encoded byte is dropped and the rest split into records of a
                        // marker plus up to 63 bytes: 2 for the first, 3 for middle ones, 4 for
                        // the last. For 130 encoded bytes, recLen is 129, fullRecs is 3 and
                        // newCommand holds 132 bytes, the last record carrying 3 data bytes.
                        int recLen = bytesLength - 1;
                        int fullRecs = (recLen + 62) / 63; // one marker byte per record of up to 63 bytes
                        int cmdLen = recLen + fullRecs;

                        newCommand = new byte[cmdLen];

                        int totalLen = recLen;
                        int numRec = fullRecs;
                        int srcOffset = 1; // skip first byte
                        int stx = 2;
                        int etx = 3;
                        int last = 4;

                        int index = 0;
                        // Because bytesLength exceeds 64, recLen is at least 64 and there are at
                        // least two records, so the first and last branches never fall on the same
                        // record.
                        for (int rec = 0; rec < numRec; rec++) {

                            if (rec == (numRec - 1)){
                                newCommand[index++] = (byte) last;
                                System.arraycopy(commandBytes, (rec * 63) + srcOffset, newCommand, index, totalLen - (rec * 63));
                            } else if(rec == 0){
                                newCommand[index++] = (byte) stx;
                                System.arraycopy(commandBytes, srcOffset, newCommand, index, 63);
                            } else{
                                newCommand[index++] = (byte) etx;
                                System.arraycopy(commandBytes, (rec * 63) + srcOffset, newCommand, index, 63);
                            }
                            index += 63;
                        }

                        int count = 0;
                        byte[] temp = null;

                        // Writes each full 64-byte chunk except the final one; with 132 bytes it
                        // sends bytes 0 to 127 in two writes and leaves 4 for the write below, and
                        // with exactly 128 the last 64 are left.
                        while (((count+1) * 64) < newCommand.length) {
                            temp = new byte[64];
                            System.arraycopy(newCommand, (count * 64), temp, 0, 64);
                            count++;

                            if (closing) {
                                break;
                            }

                            // The flag is raised around writes too, so close() also waits for a
                            // write in progress.
                            reading = true;

                            try {
                                outputStream.write(temp, 0, 64);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            reading = false;
                        }

                        temp = new byte[64];
                        System.arraycopy(newCommand, (count * 64), temp, 0, newCommand.length - (count * 64));

                        if (!closing) {

                            reading = true;

                            try {
                                outputStream.write(temp, 0, newCommand.length - (count * 64));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            reading = false;
                        }

                    } else {

                        if (!closing) {

                            reading = true;

                            try {

                                outputStream.write(commandBytes, 0, bytesLength);

                            } catch (IOException ex) {
                                //Continue
                            }

                            reading = false;
                        }
                    }

                }

                System.arraycopy(commandBytes, 0, commandBuffer, 0, commandBytes.length);
            }

            //delay after send//

            try {
                Thread.sleep(postSendDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return true;
        }

        return false;
    }

    @Override
    public synchronized void setCancelFlag(boolean newCancelFlag) {
        cancelFlag = newCancelFlag;
    }

    @Override
    public String getConnectionRequest(String port) {
        return null;
    }

    @Override
    public String getConnectionResponse(String vid, String pid) {
        return null;
    }
}

/*
 * Runs a card-payment reader over a USB serial port through the shared vmc_framework singleton and
 * passes its events on to BusinessLogic. The constructor, or start(UsbManager, UsbSerialDriver),
 * opens port 0 of the driver. start() then configures the framework, registers the vend and link
 * callbacks and starts the link. When a session begins with enough funds, the vend callback
 * advances logic.sessionID and unlocks a door. productTaken then requests a vend under that ID,
 * and cancelSale cancels the session.
 */
package com.quareria.cart;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.calritec.app.lowlevel_serial_ftdi;
import com.calritec.marshall.models.vmc_configuration;
import com.calritec.marshall.vmc.vmc_framework;
import com.calritec.marshall.vmc.vmc_link;
import com.calritec.marshall.vmc.vmc_vend_t;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

public class Nayax {
    private static final String TAG = "Nayax";
    /**
     * Framework, session and configuration are static, so every Nayax instance and both callback
     * classes share them.
     */
    public static vmc_framework m_vmc;
    private static vmc_vend_t.vend_session_t m_session;
    private static vmc_configuration vmc_config;

    UsbSerialPort device = null;
    /**
     * Guards start() and stop() so the link is started or stopped only once per transition.
     */
    private boolean started;
    private final BusinessLogic logic;

    public Nayax(BusinessLogic l , UsbManager m, UsbSerialDriver driver) {
        logic = l;
        UsbDeviceConnection connection = m.openDevice(driver.getDevice());
        device = driver.getPorts().get(0); // Most have just one port (port 0)
        try {
            // An IOException is only logged, so construction still completes and start() later
            // hands this port to the framework either way.
            device.open(connection);
        } catch (IOException e){
            Log.d(TAG, e.toString());
        }
    }

    public void start(UsbManager m, UsbSerialDriver driver) {
        UsbDeviceConnection connection = m.openDevice(driver.getDevice());
        device = driver.getPorts().get(0); // Most have just one port (port 0)
        try {
            device.open(connection);
        } catch (IOException e){
            Log.d(TAG, e.toString());
        }
        // Clearing the flag makes start() rebuild the configuration and start the link again with
        // the newly opened port.
        started = false;
        start();
    }

        /**
         * Does nothing while started is true, so repeated calls do not reconfigure a running link.
         */
        public void start() {
        if (!started) {
            m_vmc = vmc_framework.getInstance();

            vmc_config = new vmc_configuration();

            vmc_config.port_vpos = device;

            vmc_config.port_vpos_baud = 115200;
            vmc_config.model = "marshall-java-sdk";
            vmc_config.serial = "01234567";

            vmc_config.sw_ver = "1.0.0";
            vmc_config.multi_session_support = false;
            vmc_config.price_not_final_support = false;


            vmc_config.reader_always_on = true;
            vmc_config.mifare_approved_by_vmc_support = false;
            vmc_config.mag_card_approved_by_vmc_support = false;


            vmc_config.dump_packets_level = 1;
            vmc_config.debug = true;

            // The transport, configuration and both callback sets are installed before
            // link.start(), so the reader's first events already have handlers.
            m_vmc.link.set_lowlevel(new lowlevel_serial_ftdi());
            m_vmc.link.configure(vmc_config);
            m_vmc.vend.register_callbacks(new vmc_vend_events(logic));
            m_vmc.link.set_events(new vmc_link_events(logic));
            m_vmc.socket.register_callbacks(null);
            logic.log("Nayax Link Starting");
            m_vmc.link.start();
        }
        // Set even when start() skipped its body; it becomes false again only through stop() or
        // start(UsbManager, UsbSerialDriver).
        started = true;
    }

    public void stop() {
        if (started) m_vmc.link.stop();
        started = false;
    }


    public void productTaken(int p) {
        logic.log("Nayax Product Taken");
        // Uses the sessionID that onSessionBegin incremented, passing p as the last argument.
        m_session = new vmc_vend_t.vend_session_t(logic.sessionID, 1, (byte)1, p);
        m_vmc.vend.vend_request(m_session);
    }

    public void cancelSale() {
        logic.log("Nayax Cancel Sale");
        m_vmc.vend.session_cancel();
    }

    // Sub class for Vend Events.
    private static class vmc_vend_events implements vmc_vend_t.vend_callbacks_t {
        private final BusinessLogic logic;
        public vmc_vend_events(BusinessLogic l) {
            logic = l;
        }
        /**
         * Only this vend-side ready event marks the reader as up; the link-side onReady just logs.
         */
        public void onReady(vmc_link.vpos_config_t vpos) {
            synchronized (logic) {
                logic.nayax_is_up(true);
                logic.log("Nayax Ready");
            }
        }

        public void onSessionBegin(int fundsAvailable) {
            synchronized (logic) {
                logic.log("Nayax Session Begin Fund Available " + fundsAvailable);
                // With device_threshold 500 and 500 funds, sessionID is incremented and door 23 is
                // unlocked; with 300 funds, a zero vend is requested, the session is closed and
                // badCard shows the balance message followed by 300.
                if (fundsAvailable >= logic.device_threshold) {
                    logic.sessionID++;
                    logic.unlock_door(23,false, true, false, null, "", "");
                } else {
                    logic.log("Nayax Cancel Sale Low Funds");
                    m_session = new vmc_vend_t.vend_session_t(logic.sessionID, 0, (byte) 1, 0);
                    m_vmc.vend.vend_request(m_session);
                    m_vmc.vend.session_close(m_session);
                    logic.badCard(logic.messages.getString("KEY_YOUR_BALANCE_IS") + " " + fundsAvailable);
                }
            }
        }


        /**
         * Returns true for every session without checking it.
         */
        public boolean onVendApproved(vmc_vend_t.vend_session_t session) {
            return true;
        }

        public void onTransactionInfo(vmc_vend_t.vend_session_data_t data) {
            synchronized (logic) {
                if (data.cc_last_4_digits != null)
                    logic.log(String.format("received cc last 4 digits: %s", data.cc_last_4_digits));
                // A transaction_id of -1 means none; otherwise the logged value comes from
                // m_vmc.vend.get_transaction_id(), not from data.
                if (data.transaction_id != -1)
                    logic.log(String.format("transaction id: %s",
                            Long.toString(m_vmc.vend.get_transaction_id())));
                if (data.card_bin != null)
                    logic.log(String.format("card bin: %s", data.card_bin));
                if (data.card_bin_hash != null)
                    logic.log(String.format("card bin hash: %s", data.card_bin_hash));
                if (data.prop_card_uid != null)
                    logic.log(String.format("prop card uid: %s", data.prop_card_uid));
            }
        }

        public void onVendDenied(vmc_vend_t.vend_session_t session) {
            synchronized (logic) {
                logic.log("Nayax Vend Denied");
            }
        }

        public void onSettlement(boolean transactionSettled) {
            synchronized (logic) {
                logic.log("Nayax Settlement " + transactionSettled);
            }
        }
    }

    // Sub Class for Connection Events.
    private static class vmc_link_events implements vmc_link.vmc_link_events_t {
        private final BusinessLogic logic;
        public vmc_link_events(BusinessLogic l) {
            logic = l;
        }
        public void onReady(vmc_link.vpos_config_t config) {
            // Reverses the characters of vpos_serial before logging, so "ABC" is logged as "CBA".
            Log.d(TAG, String.format("link with vpos serial: %s",
                    new StringBuilder(new String(config.vpos_serial)).reverse().toString()));
        }

        /**
         * Marks the reader as down; the next vend onReady marks it up again.
         */
        public void onCommError() {
            synchronized (logic) {
                logic.nayax_is_up(false);
                logic.log("Nayax Comm Error");
            }
        }
    }
}

/*
 * Runs a TCP server thread on the given port and hands each accepted socket, with a 25-second read
 * timeout, to a LocalSocketThread. The list of these threads is shared with them and locked around
 * every change. serverStop sets leave, closes all client sockets and then closes the server
 * socket. If the port cannot be bound, the app exits unless debugMode is on, in which case the
 * thread simply ends.
 */
package com.quareria.cart;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class LocalSocketServer extends Thread {
    private int port = 0;
    private boolean leave;
    private ArrayList<LocalSocketThread> lists = new ArrayList<>();
    ServerSocket serverSocket;
    private BusinessLogic logic;

    public LocalSocketServer(BusinessLogic businessLogic, int port) {
        this.port = port;
        logic = businessLogic;
        System.out.println("Port Thread created");
    }

    public void serverStop() {
        leave = true;
        // Uses the same lock as the accept loop, so no thread is added while the sockets are being
        // closed.
        synchronized (lists) {
            for (int a2 = 0; a2 < lists.size(); a2++) {
                try {
                    LocalSocketThread k = lists.get(a2);
                    if (k != null) {
                        k.socket.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        serverSocket = null;
        System.out.println("Trying Socket Server Started on port " + port + "...");
        try {
            serverSocket = new ServerSocket(port);
            System.out.println("Socket Server Started on port " + port);

        } catch (IOException e) {
            if (!logic.debugMode) logic.doExit("Socket "+port+" taken, exiting!");
        }

        if (serverSocket != null) {

            // Closing serverSocket makes accept throw, which is logged, and the loop then ends
            // because leave was set first.
            do {
                try {
                    Socket socket2 = serverSocket.accept();

                    synchronized (lists) {
                        LocalSocketThread t = new LocalSocketThread(logic, socket2, lists);
                        // The timeout is applied before the thread starts, so its first read is
                        // already bounded.
                        socket2.setSoTimeout(1000 * 25);
                        lists.add(t);
                        t.start();
                    }
                } catch (IOException e) {
                    System.out.println("I/O error: " + e);
                }
            } while (!leave);

        }
    }

}

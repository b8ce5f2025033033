package com.brivetia.skanappplus.network;

import android.util.Log;

import com.brivetia.skanappplus.MainActivity;
import com.brivetia.skanappplus.messagefactory.ChannelMessageType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Hands every accepted socket to the listener as NewTcpIn and never closes it, so the listener
 * owns it.
 */
public class ServerTcpListener extends Thread {
    private volatile boolean stopped = false;
    private int port = 7888;
    private ChannelListener listener = null;
    private static final String TAG = "ServerTcpListen";
    private String lastError = "";
    private String host = "";
    /**
     * Static, so it is shared by every instance; openSocket on one instance closes the socket of
     * another.
     */
    private static ServerSocket serverSocket;

    public ServerTcpListener(String host, ChannelListener l) {
        this.setName("ServerTcpListen");
        this.host = host;
        this.listener = l;
    }

    public String getLastError() {
        return lastError;
    }

    private synchronized void handleSocket(Socket socket) {
        if (this.listener != null) {
            this.listener.onChannelMessage(ChannelMessageType.NewTcpIn, socket);
        }
    }

    private void reportError(String error) {
        if (this.listener != null) {
            this.listener.onChannelMessage(ChannelMessageType.Error, error);
        }
    }

    /**
     * Any earlier socket is closed first. Reuse-address lets the port rebind while an old
     * connection lingers, and the bind covers all local interfaces.
     */
    public synchronized boolean openSocket() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(this.port));
            return true;
        } catch (Exception ex) {
            this.lastError = ex.getLocalizedMessage();
            return false;
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void shutdown() {
        // stopped is set before closing, so the exception this raises in a blocked accept() is
        // treated as a normal stop and not reported.
        this.stopped = true;
        Log.e(TAG, "quit.");
        try {
            serverSocket.close();
            serverSocket = null;
        } catch (Exception closeEx) {
            closeEx.printStackTrace();
        } finally {
            Log.e(TAG, "done");
        }

    }


    @Override
    public void run() {
        try {
            Socket socket = null;
            if (MainActivity.verboseLogging) {
                Log.e(TAG, "run. started...");
            }
            while (Thread.currentThread().isInterrupted() == false) {
                if (this.stopped) break;
                socket = serverSocket.accept();
                if (socket == null) {
                    break;
                } else if (this.stopped) break;
                this.handleSocket(socket);
            }
        } catch (IOException ioex) {
            if (this.stopped == false) {
                String s = ioex.getMessage();
                ioex.printStackTrace();
                this.reportError(s);
                Log.e(TAG, ioex.getMessage());
            }
        } catch (Exception ex) {
            if (this.stopped == false) {
                String s = ex.getMessage();
                ex.printStackTrace();
                this.reportError(s);
                Log.e(TAG, ex.getMessage());
            }
        } finally {
            // Closes the server socket on every exit path, normal or failed.
            if (serverSocket != null) {
                if (serverSocket.isClosed() == false) {
                    try {
                        serverSocket.close();
                    } catch (Exception closeEx) {
                        closeEx.printStackTrace();
                    }
                }
            }
            Log.e(TAG, " done.");
        }
    }
}

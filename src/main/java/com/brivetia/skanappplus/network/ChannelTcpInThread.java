/*
 * Receives header-framed channel messages over one TCP connection on its own thread and passes
 * each decoded message to a MessageCallback, reporting IsReady and IsDone to a ChannelListener.
 * The connection comes from a socket given up front, from one accept() on a server socket, or from
 * connect(), which closes the server socket so the pending accept fails and run() takes the
 * outgoing socket instead. run() reads one fixed-size header at a time and readMessage() reads the
 * rest of the body. quit() and the volatile closed flag stop it from another thread.
 */
package com.brivetia.skanappplus.network;

import android.util.Log;

import com.brivetia.skanappplus.messagefactory.BaseMessage;
import com.brivetia.skanappplus.messagefactory.ChannelMessageType;
import com.brivetia.skanappplus.messagefactory.MessageCodec;
import com.brivetia.skanappplus.messagefactory.MessageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

//Thread that receives TCP channel messages from a socket or from a connection accepted on a server socket
public class ChannelTcpInThread extends Thread {

    /**
     * Set by quit(), at end of stream and in the finally block; run() and readMessage() stop at
     * their next check of it.
     */
    private volatile boolean closed=false;
    /**
     * Volatile because connect(), on another thread, assigns it while run() polls it.
     */
    private volatile Socket socket=null;
    private InputStream input;
    private ServerSocket serverSocket=null;
    /**
     * Set by connect() before closing the server socket; run()'s wait loop reads it.
     */
    private volatile boolean serverClosing=false;
    private ChannelListener listener;

    private MessageCallback receiver;

    private final String threadName;

    private String     label;


    /**
     * Server mode: run() accepts one connection on serverSocket unless connect() replaces it
     * first.
     */
    public ChannelTcpInThread(ServerSocket serverSocket, MessageCallback callback, ChannelListener channelListener) {

        threadName = String.format("ChannelTcpIn__%s", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));
        setName(threadName);

        this.serverSocket = serverSocket;
        this.receiver = callback;
        this.listener = channelListener;
    }
    /**
     * Client mode: the socket must already be connected, or run() returns at once without
     * notifying the listener.
     */
    public ChannelTcpInThread(Socket socket, MessageCallback callback, ChannelListener channelListener) {

        threadName = String.format("ChannelTcpIn_%s", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));
        setName(threadName);

        this.socket = socket;
        this.receiver = callback;
        this.listener = channelListener;
    }

    /**
     * After connect() clears the server socket, this reports the outgoing socket's local port.
     */
    public int getPort(){
        if(serverSocket != null)
            return serverSocket.getLocalPort();
        else
            return socket.getLocalPort();
    }

    /**
     * Closing the socket makes a read blocked in run() or readMessage() throw, so the thread ends
     * instead of waiting for data the flag alone would not interrupt.
     */
    public void quit(){
        try {
            closed=true;
            if (socket != null) {
                socket.close();
            }
        }catch(IOException e){
            Log.e(threadName, String.format("quit. Ex:%s", e.getMessage()));
        }
    }

    public boolean isClosed(){
        return closed;
    }

    //reads the rest of the message whose header is in msgBuffer and builds the message
    private BaseMessage readMessage(InputStream stream, byte[] msgBuffer, int lengthToRead){

        int[] headerLen = new int[] {0};
        // The body length comes back through headerLen[0], a one-element array used as an
        // out-parameter.
        MessageType msgType = MessageCodec.readMessageType(msgBuffer, 0, lengthToRead, headerLen);

        switch(msgType){
            // The header bytes are already consumed, so run() reads the following bytes as the
            // next header.
            case NotAMessage:
            case Unknown:
                return null;
        }

        int length = headerLen[0]+MessageCodec.getHeaderSize();
        // Rejects a negative body length, or one so large that the int sum wraps below the header
        // size.
        if(headerLen[0] < 0 || length < MessageCodec.getHeaderSize()) {
            return null;
        }

        BaseMessage msg=null;
        byte[] bytes;
        // The buffer starts small and grows through growCapacity, so a large declared length is
        // not allocated in full before its data arrives.
        if(length > lengthToRead) {
            int count = length - lengthToRead;
            int totalRead=lengthToRead;

            bytes = Arrays.copyOf(msgBuffer, growCapacity(totalRead, length));

            while(count>0){

                if(totalRead == bytes.length) {
                    bytes = Arrays.copyOf(bytes, growCapacity(totalRead, length));
                }
                try{
                    // Capacity never exceeds length, so no read takes bytes belonging to the next
                    // message.
                    int nread = stream.read(bytes, totalRead, bytes.length - totalRead);
                    if(nread < 0) {
                        return null;
                    }
                    count = count - nread;
                    totalRead+=nread;
                }
                catch(IOException e){
                    // On an IOException the message is dropped; the next header read in run()
                    // then fails on the same stream and ends the thread.
                    Log.e(threadName, String.format("GetMessage. Ex:%s", e.getMessage()));
                    return null;
                }
                // quit() during a long body read abandons the partial message.
                if(closed) {
                    return null;
                }
            }

        }
        else if(length == lengthToRead){
            bytes = new byte[length];
            System.arraycopy(msgBuffer, 0, bytes, 0, length);
        }
        else {
            bytes = new byte[length];
        }

        // The two handshake types are built as HostGroupMessage and HostInfoMessage; every other
        // type goes through the codec factory.
        switch(msgType){
            case CreateHandshakeHost:
                msg = new HostGroupMessage(bytes);
                break;
            case CreateHandshakeClient:
                msg = new HostInfoMessage(bytes);
                break;

            default:
                msg = MessageCodec.createMessage(msgType, bytes);
                break;
        }

        return msg;
    }

    //next buffer size while reading a message: grows with the data received, up to the message length
    private static int growCapacity(int current, int length){
        // With 8 bytes held and a 100-byte message: max(16, 9)=16, then 32, 64, and min(100,
        // 128)=100; long arithmetic keeps current*2 from overflowing.
        return (int) Math.min((long) length, Math.max(current * 2L, current + 1L));
    }

    //sends message to the listener
    private boolean notifyState(boolean isReady){
        // Returns false without a listener, and run() then reads nothing.
        if(listener != null) {
            listener.onChannelMessage(isReady ? ChannelMessageType.IsReady : ChannelMessageType.IsDone, null);
            return true;
        }
        return false;
    }

    /**
     * Connects to the remote host
     * @param msgBuffer message to send
     * @param host remote host name
     * @param port remote port
     * @return true if connected successfully
     *
     */
    public boolean connect(byte[] msgBuffer, String host, int port) {
        try {
            if (serverSocket != null) {
                // Closing the server socket makes the accept() pending in run() throw, sending
                // run() into its wait loop until this method assigns the new socket.
                this.serverClosing=true;
                this.serverSocket.close();
                this.serverSocket = null;
            }
            this.socket = new Socket(host, port);
            OutputStream outputStream = socket.getOutputStream();
            // msgBuffer is the first data sent on the new connection; if the connection itself
            // fails the socket stays null and run() keeps waiting until quit().
            outputStream.write(msgBuffer, 0, msgBuffer.length);
            outputStream.flush();
        }
        catch(Exception e){
            Log.e(threadName, String.format("connectChannel2. Ex:%s", e.getMessage()));
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void run() {
        try {

            if(socket != null) {
                if(!socket.isConnected()) {
                    return;
                }
                if(closed) {
                    socket.close();
                    return;
                }
            }

            // IsReady goes out before accept(), while the thread is ready to receive.
            if (!notifyState(true)) {
                return;
            }

            try {
                if (serverSocket != null) {
                    this.socket = serverSocket.accept();
                }
            } catch (Exception e) {
                //wait until a socket is available and, while the server socket is being closed, connected
                while (!closed && (socket == null || (!socket.isConnected() && serverClosing))) {
                    try {
                        sleep(500);
                    } catch (InterruptedException ie) {
                        // Reset interrupted status
                        Thread.currentThread().interrupt();

                        // let someone else handle the interruption
                        throw new RuntimeException(ie);
                    }
                }
            }

            // Reached when quit() ended the wait with no socket.
            if (socket == null) {
                notifyState(false);
                return;
            }
            this.input = socket.getInputStream();

            // Each pass reads exactly one header and readMessage() exactly its body, keeping the
            // stream on message boundaries.
            final int BUF_LENGTH = MessageCodec.getHeaderSize();

            while (true) {
                if(closed){
                    break;
                }

                byte[] msgBuffer = new byte[BUF_LENGTH];

                int count = BUF_LENGTH;
                int offset = 0;

                int totalRead=0;

                // read() may return fewer bytes than asked, so this loops until the whole header
                // is in.
                while(count > 0){
                    int nread = this.input.read(msgBuffer, offset, count);
                    if(nread < 0){
                        notifyState(false);
                        closed = true;
                        return;
                    }
                    count = count - nread;
                    offset = offset+nread;

                    totalRead+=nread;
                }

                BaseMessage msg = readMessage(this.input, msgBuffer, totalRead);

                // Unknown or malformed messages come back null and are skipped.
                if(msg != null && receiver !=null){
                    receiver.onMessage(msg.getType(), msg);
                }
            }
        } catch (IOException e) {
            // Closing the socket in quit() also lands here, so IsDone is sent then too.
            Log.e(threadName, String.format("run. Ex:%s", e.getMessage()));
            e.printStackTrace();
            notifyState(false);
        }
        finally{
            closed=true;

            // Closing a socket's input stream also closes the socket.
            if(input != null) {
                try {
                    input.close();
                    input=null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Log.e(threadName, " DONE.");
        }
    }

    private void logError(String log){
    }
}

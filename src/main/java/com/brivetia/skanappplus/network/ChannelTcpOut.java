package com.brivetia.skanappplus.network;

import android.util.Log;

import com.brivetia.skanappplus.MainActivity;
import com.brivetia.skanappplus.messagefactory.BaseMessage;
import com.brivetia.skanappplus.messagefactory.ChannelMessageType;
import com.brivetia.skanappplus.messagefactory.MessageCodec;
import com.brivetia.skanappplus.messagefactory.MessageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writer side of a channel: connects to the remote address and port, reports IsReady, then writes
 * queued packets in order. Messages the peer writes back on this connection are read by a
 * ChannelTcpInThread over the same socket and passed to onMessage; its end is reported as IsDone.
 */
public class ChannelTcpOut extends Thread {

    private static final byte[] END_OF_QUEUE = new byte[0];
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final String threadName;
    private final MessageCallback messageCallback;
    private final ChannelListener listener;
    private final String remoteHost;
    private final String address;
    private final int port;
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
    private volatile boolean quitting = false;
    private Socket socket;
    private OutputStream output;
    private ChannelTcpInThread reader;

    public ChannelTcpOut(MessageCallback onMessage, ChannelListener onEvent, String remoteHost, String address, int port) {
        threadName = String.format("ChannelTcpOut_%s", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));
        setName(threadName);
        this.messageCallback = onMessage;
        this.listener = onEvent;
        this.remoteHost = remoteHost;
        this.address = address;
        this.port = port;
    }

    public boolean isQuitting() {
        return quitting;
    }

    /**
     * Queues a packet; false once quit() has been called.
     */
    public boolean sendPackage(byte[] packet, String logTag) {
        if (quitting || packet == null) {
            return false;
        }
        if (MainActivity.verboseLogging) {
            Log.d(threadName, logTag);
        }
        return queue.offer(packet);
    }

    /**
     * Drops whatever is still queued, so this packet goes out next.
     */
    public void replacePacket(byte[] packet) {
        queue.clear();
        if (packet != null) {
            queue.offer(packet);
        }
        if (quitting) {
            queue.offer(END_OF_QUEUE);
        }
    }

    /**
     * Writes the handshake at once and reads the peer's answer on this connection before the
     * reader starts: a header-only CALL2OPEN_CHANNEL2_ON_PORT whose LanguageLCID slot carries the
     * port, the same slot the CALL2OPEN reply uses. Returns -1 when no such answer comes.
     */
    public int sendHandshakeReadPort(byte[] handshake) {
        try {
            synchronized (this) {
                output.write(handshake, 0, handshake.length);
                output.flush();
            }
            InputStream input = socket.getInputStream();
            byte[] header = readFully(input, new byte[MessageCodec.getHeaderSize()], 0);
            int[] bodyLength = new int[]{0};
            MessageType type = MessageCodec.readMessageType(header, 0, header.length, bodyLength);
            if (type != MessageType.CALL2OPEN_CHANNEL2_ON_PORT || bodyLength[0] < 0) {
                return -1;
            }
            byte[] message = new byte[header.length + bodyLength[0]];
            System.arraycopy(header, 0, message, 0, header.length);
            readFully(input, message, header.length);
            BaseMessage reply = MessageCodec.createMessage(type, message);
            return reply == null ? -1 : reply.getLanguageLcid();
        } catch (Exception e) {
            Log.e(threadName, String.format("sendHandshakeReadPort. Ex:%s", e.getMessage()));
            return -1;
        }
    }

    private static byte[] readFully(InputStream input, byte[] buffer, int offset) throws IOException {
        while (offset < buffer.length) {
            int nread = input.read(buffer, offset, buffer.length - offset);
            if (nread < 0) {
                throw new IOException("end of stream");
            }
            offset += nread;
        }
        return buffer;
    }

    /**
     * Packets queued before quit() still go out, then the socket closes.
     */
    public void quit() {
        quitting = true;
        queue.offer(END_OF_QUEUE);
    }

    private void notify(ChannelMessageType type, Object data) {
        if (listener != null) {
            listener.onChannelMessage(type, data);
        }
    }

    private final ChannelListener readerEvents = new ChannelListener() {
        @Override
        public void onStatus(String status, String section) {
            if (listener != null) {
                listener.onStatus(remoteHost, status);
            }
        }

        @Override
        public boolean onChannelMessage(ChannelMessageType messageType, Object data) {
            // The reader's IsReady only means it runs; the writer reported IsReady on connect.
            if (messageType == ChannelMessageType.IsDone) {
                quit();
            }
            return true;
        }
    };

    @Override
    public void run() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
            output = socket.getOutputStream();
        } catch (Exception e) {
            Log.e(threadName, String.format("connect %s:%d. Ex:%s", address, port, e.getMessage()));
            quitting = true;
            notify(ChannelMessageType.Error, String.format("%s:%d %s", address, port, e.getMessage()));
            notify(ChannelMessageType.IsDone, remoteHost);
            return;
        }

        notify(ChannelMessageType.IsReady, remoteHost);

        reader = new ChannelTcpInThread(socket, messageCallback, readerEvents);
        reader.start();

        try {
            while (true) {
                byte[] packet = queue.take();
                if (packet == END_OF_QUEUE) {
                    break;
                }
                synchronized (this) {
                    output.write(packet, 0, packet.length);
                    output.flush();
                }
            }
        } catch (Exception e) {
            if (!quitting) {
                notify(ChannelMessageType.Error, e.getMessage());
            }
        } finally {
            quitting = true;
            reader.quit();
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(threadName, String.format("close. Ex:%s", e.getMessage()));
            }
            notify(ChannelMessageType.IsDone, remoteHost);
            Log.e(threadName, " DONE.");
        }
    }
}

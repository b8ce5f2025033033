/*
 * Runs one two-way TCP link to a remote peer by pairing a ChannelTcpInThread reader with a
 * ChannelTcpOut writer and driving a handshake state machine held in _state. The reader and writer
 * report back through the private callback objects at the bottom. Their IsReady events and
 * incoming messages move _state forward through nextState: one side reads the peer's handshake and
 * answers with an Ack, the other sends its own handshake and waits for the Ack. In DoWork,
 * heartbeat messages are handled here and other messages go to the outputHandler, while status,
 * errors and channel-ready or done events go to the eventListener. handleMessage, nextState and
 * the heartbeat tick share the instance lock.
 */
package com.brivetia.skanappplus.network;

import android.os.Handler;
import android.util.Log;

import com.brivetia.skanappplus.MainActivity;
import com.brivetia.skanappplus.messagefactory.ChannelMessageType;
import com.brivetia.skanappplus.messagefactory.MessageType;
import com.brivetia.skanappplus.messagefactory.RemoteChannelType;
import com.brivetia.skanappplus.messagefactory.What2Do;
import com.brivetia.skanappplus.messagefactory.HostImpl;
import com.brivetia.skanappplus.messagefactory.Message2;
import com.brivetia.skanappplus.messagefactory.StatusMessage;
import com.brivetia.skanappplus.messagefactory.ErrorMessage;
import com.brivetia.skanappplus.messagefactory.ChannelMessage;
import com.brivetia.skanappplus.messagefactory.Host;
import com.brivetia.skanappplus.messagefactory.MobileHost;
import com.brivetia.skanappplus.messagefactory.MessageCodec;
import com.brivetia.skanappplus.messagefactory.RemoteChannelMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The _client flag picks which side of the handshake this instance plays. When true, it waits for
 * the peer's CreateHandshakeHost and replies with an Ack. When false, it sends its own handshake
 * once the writer is ready and then waits for the Ack.
 */
public class ChannelTcpInOut {

    /**
     * The tag carries the creation time to the second, so log lines from different instances can
     * be told apart.
     */
    private  final String logTag = String.format("ChannelTcpInOut_%s", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));
    private boolean finished;
    private String name;
    private volatile boolean closed;
    private ChannelTcpInThread socketThread;
    private MessageCallback outputHandler;
    private ChannelListener eventListener;
    private Handler handler;

    private  boolean _client;  // Either a client or a host
    private MobileHost _localHost;
    private String _localAddress;
    private Message2 handshakeMessage;  // Could be of type: HostInfoMessage, HostGroupMessage
    private ChannelTcpOut writer;

    private Host host;
    private String remoteHost;
    private String remoteAddress;
    private int remotePort;
    private String remoteLabel;
    private What2Do _state;

    /**
     * Heartbeat period in seconds, used when the host side starts heartbeats after its handshake
     * is acknowledged; a peer's HeartBeat can later change the running period.
     */
    private int heartBeatInterval = 60;
    private byte[] heartBeatMessage;
    private HeartBeatThread heartBeat;
    /**
     * Counts ticks without a peer heartbeat since the last reset; when it reaches
     * maxMissedHeartBeats the timeout is reported once and sending stops.
     */
    private int missedHeartBeats = 0;
    /**
     * With the default of 10, ticks one to nine each send a heartbeat and the tenth reports the
     * timeout instead.
     */
    private int maxMissedHeartBeats = 10;
    /**
     * Only exposed through getTimeout; setTimeout never lets it drop below
     * Go2GetNetwork.replyTimeoutMs.
     */
    private long timeout = Go2GetNetwork.replyTimeoutMs;
    /**
     * Volatile so that hasTimedOut sees, without locking, the time written by the reader's message
     * callback.
     */
    private volatile long lastActivityTime = System.currentTimeMillis();

    /**
     * A smaller request is raised to the floor: asking for less than replyTimeoutMs stores
     * replyTimeoutMs itself.
     */
    public void setTimeout(long timeout) {
        this.timeout = Math.max(timeout, Go2GetNetwork.replyTimeoutMs);
    }

    /**
     * Compares the milliseconds since the last received message against seconds times 1000, so
     * seconds 30 gives true once more than 30000 ms have passed. Only messages delivered by the
     * reader refresh the time; sends do not.
     */
    public boolean hasTimedOut(int seconds) {
        long delta = System.currentTimeMillis() - lastActivityTime;
        return (delta > seconds * 1000);
    }

    public long getTimeout() {
        return timeout;
    }

    public String getName() {
        return name;
    }
    public boolean getFinished(){return finished;}
    public void finish(){finished = true;};

    /**
     * name is set only by the constructor that wraps an existing Socket.
     */
    public boolean hasName(String otherName) {
        return name.equalsIgnoreCase(otherName);
    }

    /**
     * Counts the channel as closed before the writer exists, so this returns true during the
     * handshake until CreateTcpOut starts a ChannelTcpOut.
     */
    public boolean isClosed() {
        return socketThread == null || socketThread.isClosed() || writer == null || writer.isQuitting();
    }

    //<editor-fold desc="Host channel - Server">
    private RemoteChannelType channelType = RemoteChannelType.None;
    /**
     * Wraps an already connected socket in a reader and starts it. The writer is created later,
     * when the reader reports IsReady and the state machine reaches CreateTcpOut. The remote host
     * details stay unset until a handshake supplies them.
     */
    public ChannelTcpInOut(String name2, boolean isClient, Socket socket, MessageCallback outputHandler, ChannelListener eventListener, RemoteChannelType remoteChannelType) {
        name = name2;
        closed = false;
        finished = false;
        _client = isClient;
        channelType = remoteChannelType;
        lastActivityTime = System.currentTimeMillis();
        _state = What2Do.CreateTcpIn;
        this.outputHandler = outputHandler;
        this.eventListener = eventListener;
        socketThread = new ChannelTcpInThread(socket, messageHandler, channelEventHandler);
        socketThread.start();
    }

    /**
     * Takes the remote endpoint from host, opens a listening ServerSocket on localAddress for the
     * reader and starts it; for a local mobile host the address is its Wi-Fi IP.
     */
    public ChannelTcpInOut(boolean isClient, MobileHost localHost, String localAddress, Host host, MessageCallback outputHandler, ChannelListener eventListener, RemoteChannelType remoteChannelType) {
        closed = false;
        _client = isClient;
        _localHost = localHost;
        _localAddress = localAddress;
        channelType = remoteChannelType;
        this.host = host;
        remoteHost = host.getHostName();
        remoteLabel = host.getHostName();
        remoteAddress = host.isLocal() ? ((MobileHost) host).getWifiIpAddress() : host.getIpAddress();
        // Mobile hosts are always reached on port 7888, whatever host.getPortNumber() returns.
        remotePort = host.isLocal() ? 7888 : host.getPortNumber();
        _state = What2Do.CreateTcpIn;
        this.outputHandler = outputHandler;
        this.eventListener = eventListener;
        lastActivityTime = System.currentTimeMillis();
        ServerSocket socket = openServerSocket();
        socketThread = new ChannelTcpInThread(socket, messageHandler, channelEventHandler);
        socketThread.start();
    }
    //</editor-fold>


    private int receiveBufferSize = 1024 * 512;
    /**
     * channelType is read when nextState encodes the handshake, so a change only affects a
     * handshake not yet sent.
     */
    public void setChannelType(RemoteChannelType remoteChannelType) {
        this.channelType = remoteChannelType;
    }

    public RemoteChannelType getChannelType() {
        return channelType;
    }

   /*
    * Open port to listen for incoming TCPChannel
    */
    private int probePort;
    /**
     * Binds to _localAddress, trying ports downward from 50000 with a backlog of 1 and setting the
     * 512 KiB receive buffer before bind. Each failed attempt closes its socket and tries the next
     * lower port. If 1025 also fails, probePort becomes 1024 and the method returns null, so 1025
     * is the last port tried. On success probePort holds the bound port.
     */
    private ServerSocket openServerSocket() {

        ServerSocket socket = null;
        probePort = 50000;
        while (true) {
            try {
                socket = new ServerSocket();
                socket.setReceiveBufferSize(receiveBufferSize);

                // Allow rebinding a port that is still in TIME_WAIT
                socket.setReuseAddress(true);

                socket.bind(new InetSocketAddress(_localAddress, probePort), 1);
                return socket;
            } catch (IOException ex) {
                if (socket != null) {
                    try { socket.close(); } catch (IOException ignored) { }
                }
                probePort--;
                if (probePort <= 1024) return null;
            }
        }
    }

    /**
     * Joins the remote host name and address with an underscore, so host "alpha" at address "beta"
     * gives "alpha_beta".
     */
    public String getIdentifier() {
        return String.format("%s_%s", remoteHost, this.remoteAddress);
    }

    public Host getHost() {
        return this.host;
    }

    public MobileHost getLocalHost() {
        return this._localHost;
    }

    /**
     * Hands the packet to the writer and returns the writer's result, or false without sending
     * when the writer is quitting; the writer must already exist.
     */
    public boolean send(byte[] packet, String logTag) {
        if (this.writer.isQuitting()) {
            return false;
        }
        return this.writer.sendPackage((packet), logTag);
    }

    /**
     * Delivers msg to the outputHandler keyed by its type; false means no handler was set and the
     * message was not delivered.
     */
    private boolean forward(Message2 msg) {
        if (outputHandler != null) {
            outputHandler.onMessage(msg.getType(), msg);
            return true;
        }
        return false;
    }

    /**
     * Two channels match when both remote host name and remote address are equal ignoring case;
     * the port is not compared.
     */
    public boolean matches(ChannelTcpInOut other) {
        return (this.remoteHost.equalsIgnoreCase(other.remoteHost)) && (remoteAddress.equalsIgnoreCase(other.remoteAddress));
    }

    /**
     * Only EndWithErrorInvalidHost and ExitWithError end the handshake; any other state lets
     * handleMessage take one more step.
     */
    private boolean isRecoverable(What2Do state){
        if (state == What2Do.EndWithErrorInvalidHost || state == What2Do.ExitWithError){
            return false;
        }
        return true;
    }


    /**
     * Routes one incoming message by role and current state. In DoWork both roles handle HeartBeat
     * internally and forward everything else; before DoWork only the handshake steps are accepted.
     * It is synchronized with nextState and the heartbeat tick, so _state and the heartbeat
     * counters change under one lock.
     */
    private synchronized void handleMessage(Message2 msg) {
        MessageType type = msg.getType();
        if (_client){
            switch(_state){
                // On the client side, the peer's CreateHandshakeHost is parsed first. If that
                // succeeds, the same message drives CreateTcpOut, which builds the writer from the
                // host group, address and port the message carries.
                case ReadFirstMessage:
                    if(type != MessageType.CreateHandshakeHost){
                        reportErrorCode(11);
                    }
                    _state = What2Do.ParseHandshake;
                    _state = nextState(_state, msg);
                    if (isRecoverable(_state)){
                        _state = nextState(_state, msg);
                    }
                    break;

                // A wrong reply here is fatal for the client: it reports 205 and moves to
                // ExitWithError.
                case Wait4Ack:
                    if (type != MessageType.Ack) {
                        reportErrorCode(205);
                        _state = What2Do.ExitWithError;
                    } else {
                        _state = What2Do.ParseHandshakeAck;
                        _state = nextState(_state, msg);
                    }
                    break;
                case DoWork:
                    if(type == MessageType.HeartBeat) {
                        ErrorMessage heartBeatMsg;
                        if (!msg.isReply()){
                            heartBeatMsg = (ErrorMessage)MessageCodec.createMessage(msg.getType(), msg.getBody());
                        }
                        else{
                            heartBeatMsg = (ErrorMessage) msg;
                        }
                        if (heartBeatMsg == null){ return;}
                        // Heartbeats are skipped only when the interval, the missed count and the
                        // max are all zero.
                        if ((heartBeatInterval == 0 && missedHeartBeats == 0 && maxMissedHeartBeats == 0)){
                            // no heart beat required
                        } else {
                            // The first HeartBeat from the peer starts the local thread at the
                            // peer's period and answers at once; later ones reset the missed count
                            // and adopt a changed period.
                            if (heartBeat == null) {
                                startHeartBeat(heartBeatMsg.getHeartBeatPeriodSec());
                                sendHeartBeat();
                            } else {
                                updateHeartBeat(heartBeatMsg);
                            }
                        }
                    }
                    else {
                        forward(msg);
                    }
                    break;
                default:
                    break;
            }
        }
        else {
            switch (_state) {
                case Wait4Ack:
                    // Unlike the client, the host side reports 206 but stays in Wait4Ack, so a
                    // later correct Ack can still complete the handshake.
                    if (msg.getType() != MessageType.Ack) {
                        reportErrorCode(206);
                    } else {
                        _state = What2Do.ParseHandshakeAck;
                        _state = nextState(_state, msg);
                    }
                    break;
                case DoWork:
                    if(msg.getType() == MessageType.HeartBeat) {
                        ErrorMessage heartBeatMsg;
                        if (!msg.isReply()){
                            heartBeatMsg = (ErrorMessage)MessageCodec.createMessage(msg.getType(), msg.getBody());
                        }
                        else{
                            heartBeatMsg = (ErrorMessage) msg;
                        }
                        if (heartBeatMsg == null){ return;}
                        if (heartBeat == null) {
                            startHeartBeat(heartBeatMsg.getHeartBeatPeriodSec());
                            sendHeartBeat();
                        } else {
                            updateHeartBeat(heartBeatMsg);
                        }
                    }
                    else {
                        forward(msg);
                    }
                    break;
                // On the host side, a message arriving in any state other than Wait4Ack or DoWork
                // is reported as error 201 and goes no further.
                default:
                    reportErrorCode(201);
                    break;
            }
        }
    }

    /**
     * Encodes the heartbeat packet once with the handshake's request guid, so handshakeMessage
     * must already be set. It then starts a HeartBeatThread that calls heartBeatEventHandler on
     * each tick.
     */
    private void startHeartBeat(int interval) {
        if (!isAlive()){
            return;
        }
        heartBeatMessage = MessageCodec.encodeHeartBeat((byte)1, MessageType.HeartBeat, 0,  interval, handshakeMessage.getRequestGuid(), Go2GetNetwork.getLanguageId());
        heartBeat = new HeartBeatThread(interval, heartBeatEventHandler);
        heartBeat.start();
    }

    private void reportTimeout() {
        reportErrorCode(59);
    }

    /**
     * Does nothing before the writer exists; otherwise sends the current encoded heartbeat packet.
     */
    private void sendHeartBeat() {
        if (this.writer != null) {
            this.writer.sendPackage(heartBeatMessage,
                    String.format("onSendHeartBeat. Thread:%s remoteHost:%s", Thread.currentThread().getName(), remoteHost));
        }
    }

    /**
     * A peer heartbeat clears the missed count only while the count is below the max, so once the
     * timeout is reported the count stays at max and ticks stay silent. If the peer's period
     * differs, the thread interval changes and the outgoing packet is re-encoded from the peer's
     * fields. For example, a peer period of 30 against a local 60 switches both to 30.
     */
    private void updateHeartBeat(ErrorMessage heartBeatMessage) {
        if (missedHeartBeats < maxMissedHeartBeats) {
            missedHeartBeats = 0;
        }
        if (heartBeat != null && heartBeat.getInterval() != heartBeatMessage.getHeartBeatPeriodSec()){
            heartBeat.setInterval(heartBeatMessage.getHeartBeatPeriodSec());
            this.heartBeatMessage = MessageCodec.encodeHeartBeat(heartBeatMessage.getProtocolVersion(), MessageType.HeartBeat, heartBeatMessage.getTestId(), heartBeatMessage.getHeartBeatPeriodSec(), heartBeatMessage.getRequestGuid(), heartBeatMessage.getLanguageLcid());
        }
    }

    private void reportError(String errorMessage) {
        if (eventListener != null) {
            eventListener.onChannelMessage(ChannelMessageType.Error, errorMessage);
        }
    }

    /**
     * Reports the text and hands the code back, so a caller can report and return in one
     * expression.
     */
    private int failWithMessage(int errorCode, String errorMessage) {
        reportError(errorMessage);
        return errorCode;
    }

    /**
     * Looks up localized text for the code and sends it as an Error. It also tells the listener,
     * through channelEventHandler, that the communication channel was not found, and returns the
     * code unchanged.
     */
    private int reportErrorCode(int errorCode) {
        String errorMessage = ErrorMessages.getErrorText(Go2GetNetwork.getLanguageId(), errorCode);
        reportError(errorMessage);
        if (channelEventHandler != null) {
            channelEventHandler.onStatus(remoteHost, MainActivity.getLocalizedString("error_communication_channel_not_found"));
        }

        return errorCode;
    }

    /**
     * Valid only after a handshake has been stored or built.
     */
    public UUID getHandshakeId() {
        return this.handshakeMessage.getRequestGuid();
    }


    /**
     * Advances the handshake one step. It switches on the _state field rather than the state
     * argument, which is returned only when ParseHandshakeAck gets no message. An exception in any
     * step is swallowed and the current _state is returned, so a failed step may leave fields
     * partly updated.
     */
    private synchronized What2Do nextState(What2Do state, Message2 msg) {
        try {
            switch (_state) {

                // The handshake is stored before it is checked. An empty host name gives error 56
                // and a port of 0 gives error 57, and both end with EndWithErrorInvalidHost.
                case ParseHandshake:
                    if(msg.getType() != MessageType.CreateHandshakeHost){
                        reportErrorCode(11);
                        return What2Do.EndWithErrorInvalidHost;
                    }
                    handshakeMessage = msg;
                    HostGroupMessage handshakeHostMsg = (HostGroupMessage)msg;
                    remoteHost = handshakeHostMsg.getHostName();
                    remoteAddress = handshakeHostMsg.getIpAddress();
                    remotePort = handshakeHostMsg.getPortNumber();
                    if (remoteHost == null || remoteHost.isEmpty()){
                        reportErrorCode(56);
                        return What2Do.EndWithErrorInvalidHost;
                    }
                    if(remotePort == 0){
                        reportErrorCode(57); return What2Do.EndWithErrorInvalidHost;
                    }
                    return What2Do.CreateTcpOut;

                case CreateTcpOut:
                    // Without a message, which is the host side coming from the reader's IsReady,
                    // the writer targets the address and port taken from the Host in the
                    // constructor. _state is set before the writer starts, and the writer's
                    // IsReady later moves it on.
                    if(msg == null) {
                        writer = new ChannelTcpOut(writerMessageHandler, writerEventHandler, remoteHost, remoteAddress, remotePort);
                        _state = What2Do.Wait4TcpOutIsReady;
                        writer.start();
                        return _state;
                    }
                    else {
                        if (msg.getType() == MessageType.CreateHandshakeClient) {
                            HostInfoMessage handshakeClientMsg = (HostInfoMessage) msg;
                        } else if (msg.getType() == MessageType.CreateHandshakeHost) {
                            // A host handshake is parsed into a new HostImpl, and a host group
                            // that fails to parse ends the handshake. Otherwise the writer
                            // connects to the address and port carried in the message.
                            HostGroupMessage hostGroupMessage = (HostGroupMessage)msg;
                            host = new HostImpl();
                            if (!host.parse(hostGroupMessage.getHostGroup())) {
                                return What2Do.EndWithErrorInvalidHost;
                            } else {
                                remoteHost = host.getHostName();
                            }
                            writer = new ChannelTcpOut(writerMessageHandler, writerEventHandler, remoteHost, hostGroupMessage.getIpAddress(), hostGroupMessage.getPortNumber());
                            _state = What2Do.Wait4TcpOutIsReady;
                            writer.start();
                            return _state;
                        }
                        return What2Do.Wait4TcpOutIsReady;
                    }

                // On the client side, this answers the peer's handshake with an Ack, moves to
                // DoWork and announces this channel to the listener as NewHostChannel.
                case SendAck:
                    UUID requestGuid = handshakeMessage.getRequestGuid();
                    int languageLcid = handshakeMessage.getLanguageLcid();
                    // The Ack echoes the handshake's request guid and language LCID, and the peer matches on
                    // the request guid.
                    byte[] ack = MessageCodec.encodeHeaderOnly((byte)1, MessageType.Ack.getValue(), 0, requestGuid, languageLcid);
                    writer.sendPackage(ack, String.format("SendAck. Thead: %s host:%s", Thread.currentThread().getName(), remoteHost));
                    _state = What2Do.DoWork;
                    notifyEvent(true);
                    return What2Do.DoWork;

                // Runs on the host side once the writer is ready. Without a local host it sends a
                // client handshake describing the remote end; otherwise it sends a host handshake
                // describing this device. Both carry the reader's port and a fresh request guid.
                // The encoded bytes are kept as handshakeMessage so the Ack can be matched by
                // guid.
                case SendHandshake:
                    if (_localHost == null){
                        byte[] handshake = MessageCodec.encodeCreateHandshakeClient((byte)1, 0, remoteHost, remoteAddress, socketThread.getPort(),
                                UUID.randomUUID(),  Go2GetNetwork.getLanguageId(), channelType);
                        _state = What2Do.Wait4Ack;
                        handshakeMessage = new HostInfoMessage(handshake);
                        writer.sendPackage(handshake, String.format("SendHandshake. _LocalHost == null Thread:%s remoteHost:%s", Thread.currentThread().getName(), remoteHost));
                    } else {
                        byte[] handshake = MessageCodec.encodeCreateHandshakeHost((byte)1, 0, _localHost, _localHost.getWifiIpAddress(), socketThread.getPort(),
                                UUID.randomUUID(),  Go2GetNetwork.getLanguageId(), channelType);
                        _state = What2Do.Wait4Ack;
                        handshakeMessage = new HostGroupMessage(handshake);
                        // For a Client channel, the writer sends the handshake and returns a port
                        // read from the reply. The reader then connects to the peer on that port
                        // and sends a CALL2OPEN_CHANNEL2_ON_PORT_REPLY header. A port of 0 or
                        // less, or a failed connect, reports 208 while the state stays Wait4Ack.
                        if (channelType == RemoteChannelType.Client){
                            int listenPort = writer.sendHandshakeReadPort(handshake);
                            byte[] call2OpenChannel2OnPortMsg = MessageCodec.encodeHeaderOnly(handshakeMessage.getProtocolVersion(), MessageType.CALL2OPEN_CHANNEL2_ON_PORT_REPLY.getValue(), handshakeMessage.getTestId(), handshakeMessage.getRequestGuid(), listenPort);
                            if (!(listenPort > 0 && socketThread.connect(call2OpenChannel2OnPortMsg, remoteAddress, listenPort))){
                                this.failWithMessage(208, "The Handshake was not confirmed on port " + Integer.toString(listenPort));
                            }
                        } else {
                            writer.sendPackage(handshake, String.format("SendHandshake. Thread:%s remoteHost:%s", Thread.currentThread().getName(), remoteHost));
                        }
                    }
                    return _state;


                // Without a message, the state passed in is returned unchanged. An Ack whose guid
                // matches the sent handshake finishes the host side: it moves to DoWork, sends
                // NewHostChannel to the listener and starts heartbeats at heartBeatInterval. Any
                // other reply reports 208 and ends with ExitWithError.
                case ParseHandshakeAck:
                    if (msg == null){
                        return state;
                    }
                    if(msg.getType() == MessageType.Ack && msg.getRequestGuid().equals(handshakeMessage.getRequestGuid())) {
                        _state = What2Do.DoWork;
                        notifyEvent(true);
                        if (heartBeat == null) {
                            startHeartBeat(heartBeatInterval);
                        }
                        return What2Do.DoWork;
                    }
                    reportErrorCode(208);
                    return What2Do.ExitWithError;

                default:
                    return _state;
            }
        }
        catch(Exception e){
            return _state;
        }
    }

    /**
     * true announces a ready channel with this instance as the data; false announces IsDone.
     * Returns false when no listener is set.
     */
    private boolean notifyEvent(boolean statusReady) {
        if (eventListener != null){
            eventListener.onChannelMessage((statusReady ? ChannelMessageType.NewHostChannel : ChannelMessageType.IsDone), this);
            return true;
        }
        return false;
    }

    /**
     * Keeps the message as the handshake only when its type is CreateHandshakeHost; the result is
     * always 0.
     */
    private int storeHandshake(Message2 msg) {
        MessageType type = msg.getType();
        switch(type){
            case CreateHandshakeHost:
                handshakeMessage = msg;
                break;

            default:
                break;
        }
        return 0;
    }

    private boolean isAlive(){ return true; }

    /**
     * When a handshake exists, a Quit packet replaces any pending writer packet. The method then
     * marks the channel closed and stops the heartbeat, the reader and the writer in that order.
     * Any exception is printed rather than thrown, and the closing log line is written either way.
     */
    public void quit() {
        try {
            if (handshakeMessage != null && writer != null) {
                byte[] quitMessage = MessageCodec.encodeHeaderOnly((byte) 1, MessageType.Quit.getValue(), 0, handshakeMessage.getRequestGuid(), handshakeMessage.getLanguageLcid());
                writer.replacePacket(quitMessage);
            }
            closed = true;
            if (heartBeat != null) {
                heartBeat.cancel();
            }
            if (socketThread != null) {
                socketThread.quit();
            }
            if (this.writer != null) {
                this.writer.quit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.e(logTag, String.format("%s quit. DONE",remoteHost));
        }
    }

    /**
     * Receives events from the reader; status text is relayed under this channel's remoteHost
     * rather than the name the reader supplies.
     */
    private final ChannelListener channelEventHandler = new ChannelListener() {

        @Override
        public void onStatus(String remoteHost, String status) {
            if (eventListener != null) {
                eventListener.onStatus(ChannelTcpInOut.this.remoteHost, status);
            }
        }

        @Override
        public synchronized boolean onChannelMessage(ChannelMessageType callbackType, Object handshakeAck) {
            switch (callbackType) {

                // When the reader is ready, the client waits for the peer's first message, while
                // the host side goes straight to CreateTcpOut and starts the writer.
                case IsReady:
                    if (_client) {
                        _state = What2Do.ReadFirstMessage;
                    } else {
                        _state = What2Do.CreateTcpOut;
                        _state = nextState(_state, null);
                    }
                    break;

                // When the reader is done, the writer is stopped too and the listener is told
                // IsDone.
                case IsDone:
                    if (writer != null) {
                        writer.quit();
                    }
                    notifyEvent(false);
                    break;
            }
            return true;
        }
    };

    /**
     * Runs on each HeartBeatThread tick and locks the channel, so the missed count cannot race
     * with updateHeartBeat resetting it.
     */
    private final ChannelListener heartBeatEventHandler = new ChannelListener() {
        // HeartBeat callback routine
        @Override
        public synchronized boolean onChannelMessage(ChannelMessageType callbackType, Object nothing) {
            switch(callbackType){
                case HeartBeat:
                    synchronized (ChannelTcpInOut.this) {
                        // After the timeout has been reported, every later tick returns here,
                        // because updateHeartBeat no longer resets a count that has reached the
                        // max.
                        if(missedHeartBeats == maxMissedHeartBeats){
                            return true;
                        }
                        missedHeartBeats++;
                        if(missedHeartBeats == maxMissedHeartBeats){
                            reportTimeout();
                            return true;
                        }
                        sendHeartBeat();
                    }
                    break;
            }
            return true;
        }

        @Override
        public void onStatus(String remoteHost, String status) {
            // nothing to do here
        }
    };

    /**
     * Receives every message from the reader and refreshes lastActivityTime first. An Error is
     * forwarded at once as a StatusMessage, decoded from the body unless it is already a reply
     * object; other types go through handleMessage.
     */
    private final MessageCallback messageHandler = new MessageCallback() {
        @Override
        public synchronized boolean onMessage(MessageType type, Object data) {

            Message2 msg = (Message2) data;
            lastActivityTime = System.currentTimeMillis();
            switch (type) {
                case Error:
                    StatusMessage statusMessage;
                    if (!msg.isReply()){
                        statusMessage = (StatusMessage)MessageCodec.createMessage(type, msg.getBody());
                    }
                    else{
                        statusMessage = (StatusMessage) msg;
                    }
                    forward(statusMessage);
                    break;

                // An availability notice that is not a reply updates the host's pending-blob flag
                // for the given instance code, set when the status flag is above 0. With no break,
                // the message then also goes through handleMessage.
                case NotifyInstanceAvailabilityReply:
                    if (!msg.isReply()) {
                        ChannelMessage availabilityMessage = new RemoteChannelMessage(msg.getBody());
                        host.updatePendingBlob(availabilityMessage.getDbInstanceCode(), (availabilityMessage.getStatusFlag() > 0));
                    }
                default:
                    handleMessage(msg);
                    break;

            }
            return true;
        }
    };

    //<editor-fold desc="Writer">

    private final MessageCallback writerMessageHandler = new MessageCallback() {
        // Every message the writer reports, errors included, goes through handleMessage; an
        // exception there is logged and returned as false instead of being thrown.
        @Override
        public synchronized boolean onMessage(MessageType type, Object data) {
            try {
                Message2 msg = (Message2) data;
                switch (type) {
                    case Error:
                        handleMessage(msg);
                        break;

                    default:
                        handleMessage(msg);
                        break;
                }
            } catch (Exception e) {
                Log.e(logTag, String.format("handleMessage. Ex:%s", e.getMessage()));
                return false;
            }
            return true;
        }
    };

    /**
     * Receives events from the writer. Its IsReady is the step after the writer starts: the client
     * sends its Ack and the host side sends its handshake.
     */
    private final ChannelListener writerEventHandler = new ChannelListener() {
        @Override
        public void onStatus(String remoteHost, String progressMsg) {
            if (eventListener != null) {
                eventListener.onStatus(ChannelTcpInOut.this.remoteHost, progressMsg);
            }
        }
        @Override
        public synchronized boolean onChannelMessage(ChannelMessageType callbackType, Object data) {
            switch(callbackType) {
                case IsReady:
                    if(_client){
                        _state = What2Do.SendAck;
                        _state = nextState(_state, null);
                    }
                    else{
                        _state = What2Do.SendHandshake;
                        _state = nextState(_state, null);
                    }
                    break;

                // Writer errors reach the listener both as an Error message and as status text;
                // any exception while reporting them is ignored.
                case Error:
                {
                    try {
                        reportError(data.toString());
                        if (eventListener != null) {
                            eventListener.onStatus(remoteHost, data.toString());
                        }
                    }
                    catch(Exception ex){}
                }
                    break;
                // Done events pass to the listener with the same type.
                case IsDone:
                {
                    if (eventListener != null){
                        eventListener.onChannelMessage(callbackType, data);
                    }

                }
                    break;
                default:
                    break;
            }
            return true;
        }
    };
    //</editor-fold>
}

package com.brivetia.skanappplus.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.brivetia.skanappplus.AppLog;
import com.brivetia.skanappplus.CloudParcel;
import com.brivetia.skanappplus.DestinationType;
import com.brivetia.skanappplus.FieldType;
import com.brivetia.skanappplus.FileNode;
import com.brivetia.skanappplus.FileNodeType;
import com.brivetia.skanappplus.FlagHolder;
import com.brivetia.skanappplus.MainActivity;
import com.brivetia.skanappplus.StringTable;
import com.brivetia.skanappplus.TripleItem;
import com.brivetia.skanappplus.messagefactory.ChannelMessageType;
import com.brivetia.skanappplus.messagefactory.HostImpl;
import com.brivetia.skanappplus.messagefactory.Message2;
import com.brivetia.skanappplus.messagefactory.MessageCodec;
import com.brivetia.skanappplus.messagefactory.MessageType;
import com.brivetia.skanappplus.messagefactory.MobileHostImpl;
import com.brivetia.skanappplus.messagefactory.RemoteChannelType;
import com.brivetia.skanappplus.messagefactory.StatusMessage;
import com.brivetia.skanappplus.pdf.Position;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The link to the computers: listens on 7888 for a computer that opens a channel itself, opens
 * channels to the address given in the Computer settings ("host[:port]" or "host;port" as the
 * Account's first part, port 7888 when none is given), sends the requests of the browse, download,
 * upload and thumbnail jobs on an open channel and matches each reply to its request by
 * RequestGuid.
 */
public class Go2GetNetwork {

    public enum NetworkType {
        UKNOWN,
        WIFI,
        MOBILE
    }

    private static final String logTag = "Go2GetNetwork";
    private static final int defaultPort = 7888;

    public static long replyTimeoutMs = 30000;
    public static int maxChunkBytes = 256 * 1024;
    public static final String unknownSsid = WifiManager.UNKNOWN_SSID;
    /**
     * Replies by the RequestGuid of their request, kept until taken or discarded.
     */
    public static final Map<UUID, Message2> replies = new ConcurrentHashMap<UUID, Message2>();

    private final Context context;
    private final ChannelListener listener;
    private LogSink logSink;
    private ItemInfo currentNetwork;
    private final MobileHostImpl localHost;
    private ServerTcpListener serverListener;
    private final SharedPreferences preferences;
    // channels whose handshake is done, and channels still opening, each with the name it was
    // opened for
    private final CopyOnWriteArrayList<ChannelTcpInOut> channels = new CopyOnWriteArrayList<ChannelTcpInOut>();
    private final Map<ChannelTcpInOut, String> opening = new ConcurrentHashMap<ChannelTcpInOut, String>();
    private final Map<ChannelTcpInOut, String> channelNames = new ConcurrentHashMap<ChannelTcpInOut, String>();
    private final Map<UUID, Semaphore> semaphores = new ConcurrentHashMap<UUID, Semaphore>();
    // the 24-byte instance code is opaque to the app; it sends its own as zeros
    private final byte[] instanceCode = new byte[24];

    public Go2GetNetwork(Context context, ChannelListener channelListener) {
        this.context = context;
        this.listener = channelListener;
        this.localHost = new MobileHostImpl(context);
        this.preferences = context.getSharedPreferences(logTag, Context.MODE_PRIVATE);
    }

    public static int getLanguageId() {
        return "ru".equals(Locale.getDefault().getLanguage()) ? 1049 : 1033;
    }

    public static boolean isWifiEnabled(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager != null && wifiManager.isWifiEnabled();
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isMobileEnabled(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return info != null && info.isConnectedOrConnecting();
        } catch (Exception ex) {
            return false;
        }
    }

    public void setLogSink(LogSink sink) {
        this.logSink = sink;
    }

    /**
     * Network state handed over before the link existed; start() and dispatchCommand() act on it.
     */
    public void setCurrentNetwork(ItemInfo network) {
        this.currentNetwork = network;
    }

    /**
     * Takes the current network and opens the 7888 listener if it is not running.
     */
    public synchronized boolean start(ItemInfo network) {
        if (network != null) {
            currentNetwork = network;
            localHost.updateFromNetwork(network);
        }
        localHost.refreshLocalAddresses(currentNetwork);
        if (serverListener != null && serverListener.isAlive()) {
            return true;
        }
        serverListener = new ServerTcpListener(localName(), serverEvents);
        if (!serverListener.openSocket()) {
            logAlert("start", serverListener.getLastError(), 0);
            serverListener = null;
            return false;
        }
        serverListener.start();
        return true;
    }

    /**
     * A network change: a lost network closes every channel, another one restarts the listener.
     */
    public void dispatchCommand(ItemInfo network) {
        currentNetwork = network;
        if (network == null || !network.isConnected()) {
            closeChannels();
        } else {
            start(network);
        }
    }

    public synchronized void dispose() {
        closeChannels();
        if (serverListener != null) {
            serverListener.shutdown();
            serverListener = null;
        }
    }

    private void closeChannels() {
        for (ChannelTcpInOut channel : channels) {
            channel.quit();
        }
        for (ChannelTcpInOut channel : opening.keySet()) {
            channel.quit();
        }
        channels.clear();
        opening.clear();
        channelNames.clear();
    }

    public Context getContext() {
        return context;
    }

    public NetworkType getNetworkType() {
        if (currentNetwork == null || !currentNetwork.isConnected()) {
            return NetworkType.UKNOWN;
        }
        switch (currentNetwork.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            default:
                return NetworkType.UKNOWN;
        }
    }

    /**
     * The host of the Computer settings while on Wi-Fi, the link this device keeps; "" otherwise.
     */
    public String getProtocolName() {
        if (getNetworkType() != NetworkType.WIFI) {
            return "";
        }
        return getComputerHost();
    }

    private String getComputerHost() {
        try {
            CloudParcel parcel = MainActivity.getCloudParcel(DestinationType.Computer);
            return parcel == null ? "" : MainActivity.getAccountPart(parcel.getField(FieldType.Account), 0);
        } catch (Exception ex) {
            return "";
        }
    }

    //region preferences
    public String loadString(String key) {
        return preferences.getString(key, "");
    }

    public boolean saveString(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public boolean loadBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public boolean saveBoolean(String key, Boolean value) {
        return preferences.edit().putBoolean(key, value != null && value).commit();
    }

    public boolean getBooleanOption(String name) {
        return loadBoolean(name);
    }

    public String formatAnyChannelKey(String host) {
        return String.format("channel_%s", host.toLowerCase(Locale.US));
    }
    //endregion

    //region status
    /**
     * The Wi-Fi name (unknownSsid when Android does not tell it); level[0] gets the signal, 0..4.
     */
    public String getWifiLevel(int[] level) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            level[0] = WifiManager.calculateSignalLevel(info.getRssi(), 5);
            String ssid = info.getSSID();
            return ssid == null ? unknownSsid : ssid.replaceAll("\"", "");
        } catch (Exception ex) {
            return unknownSsid;
        }
    }

    /**
     * The linked computers by name, or the network name when none is linked.
     */
    public String getStatus(int[] level) {
        String ssid = getWifiLevel(level);
        StringBuilder names = new StringBuilder();
        for (ChannelTcpInOut channel : channels) {
            if (names.length() > 0) names.append(", ");
            names.append(channelNames.get(channel));
        }
        return names.length() > 0 ? names.toString() : (currentNetwork != null ? currentNetwork.getName() : ssid);
    }

    public int getConnectionState() {
        return channels.size();
    }

    public String getNetworkInfo() {
        return currentNetwork == null ? "" : String.format("%s %s", getNetworkType(), currentNetwork.getName());
    }

    /**
     * A status line from the app, passed to the log sink with the number of open channels.
     */
    public void post(String name, String subject, String text) {
        logEvent(name, subject, channels.size(), text);
    }

    private void logEvent(String source, String message, int code, Object detail) {
        if (logSink != null) logSink.logEvent(source, message, code, detail);
    }

    private void logAlert(String source, String message, int code) {
        if (logSink != null) logSink.logAlert(source, message, code, null);
    }
    //endregion

    //region channels
    private ChannelTcpInOut findChannel(String name) {
        if (name == null || name.isEmpty()) return null;
        for (ChannelTcpInOut channel : channels) {
            if (channel.isClosed()) {
                channels.remove(channel);
                continue;
            }
            String known = channelNames.get(channel);
            if (name.equalsIgnoreCase(known) || name.equalsIgnoreCase(channel.getHost().getHostName())
                    || name.equalsIgnoreCase(channel.getHost().getIpAddress())) {
                return channel;
            }
        }
        return null;
    }

    private void forget(ChannelTcpInOut channel) {
        channels.remove(channel);
        opening.remove(channel);
        channelNames.remove(channel);
    }

    private String localName() {
        String name = localHost.getHostName();
        return name == null ? "" : name;
    }

    private boolean isOpening(String name) {
        return opening.containsValue(name);
    }

    public boolean isHostConnected(String host) {
        return findChannel(host) != null;
    }

    public boolean isChannelAlive(String host, String share) {
        return findChannel(host) != null || findChannel(share) != null;
    }

    public boolean isChannelConnected(String host, String share) {
        return isChannelAlive(host, share);
    }

    public boolean isWifiHost(String host) {
        return getNetworkType() == NetworkType.WIFI && findChannel(host) != null;
    }

    /**
     * The open channel to host (or share); null while it is still opening, with shouldRetry set.
     */
    public ChannelTcpInOut getChannel(String host, String share, String token, String address, FlagHolder shouldRetry) {
        ChannelTcpInOut channel = findChannel(host);
        if (channel == null) channel = findChannel(share);
        if (channel != null) return channel;
        String target = (address != null && !address.isEmpty()) ? address : host;
        shouldRetry.value = isOpening(target) || connect(target, share);
        return null;
    }

    /**
     * Opens a channel to address ("host", "host:port" or "host;port"): this device sends its
     * handshake, the computer answers the port of its second connection and then the Ack.
     */
    public boolean connect(String address, String alias) {
        try {
            if (address == null || address.isEmpty() || isOpening(address) || findChannel(address) != null) {
                return findChannel(address) != null || isOpening(address);
            }
            String hostAddress = address;
            int port = defaultPort;
            int sep = Math.max(address.lastIndexOf(':'), address.lastIndexOf(';'));
            if (sep > 0 && address.indexOf(':') == address.lastIndexOf(':')) {
                hostAddress = address.substring(0, sep);
                port = Integer.parseInt(address.substring(sep + 1).trim());
            }
            HostImpl computer = new HostImpl();
            computer.setHostName(alias == null || alias.isEmpty() ? hostAddress : alias);
            computer.setIpAddress(hostAddress);
            computer.setPortNumber(port);
            ChannelTcpInOut channel = new ChannelTcpInOut(false, localHost, localAddressTowards(hostAddress, port), computer,
                    replyHandler, channelEvents, RemoteChannelType.Client);
            opening.put(channel, address);
            channelNames.put(channel, address);
            return true;
        } catch (Exception ex) {
            logAlert("connect", String.format("%s %s", address, ex.getMessage()), 0);
            return false;
        }
    }

    // the local address on the route to the computer; a UDP connect sends nothing
    private static String localAddressTowards(String host, int port) throws Exception {
        DatagramSocket probe = new DatagramSocket();
        try {
            probe.connect(InetAddress.getByName(host), port);
            return probe.getLocalAddress().getHostAddress();
        } finally {
            probe.close();
        }
    }

    public void reconnect(String host, String share, String passKey) {
        ChannelTcpInOut channel = findChannel(host);
        if (channel != null) {
            forget(channel);
            channel.quit();
        }
        for (Map.Entry<ChannelTcpInOut, String> entry : opening.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(host)) {
                forget(entry.getKey());
                entry.getKey().quit();
            }
        }
        connect(host, share);
    }

    public void ensureMainChannel(String host, String channelHost) {
        if (findChannel(host) == null) {
            connect(channelHost, host);
        }
    }

    /**
     * Tells every linked computer that this device is up; with none linked, opens the link to the
     * computer of the settings.
     */
    public void announceHostIsUp() {
        if (channels.isEmpty()) {
            connect(getComputerHost(), "");
            return;
        }
        for (ChannelTcpInOut channel : channels) {
            channel.send(MessageCodec.encodeMobileHostIsUp((byte) 1, 0, localHost, UUID.randomUUID(), getLanguageId()), "announceHostIsUp");
        }
    }

    public ArrayList<TripleItem<String, String, String>> getNetworkComputers() {
        ArrayList<TripleItem<String, String, String>> result = new ArrayList<TripleItem<String, String, String>>();
        int index = 0;
        for (ChannelTcpInOut channel : channels) {
            if (channel.isClosed()) continue;
            result.add(new TripleItem<String, String, String>(channel.getHost().getHostName(), channel.getHost().getIpAddress(),
                    channelNames.get(channel), index++, false));
        }
        return result;
    }

    private final ChannelListener serverEvents = new ChannelListener() {
        @Override
        public void onStatus(String status, String section) {
            listener.onStatus(status, section);
        }

        @Override
        public boolean onChannelMessage(ChannelMessageType messageType, Object data) {
            if (messageType == ChannelMessageType.NewTcpIn) {
                // a computer opened the channel: it sends its handshake, this device answers the Ack
                Socket socket = (Socket) data;
                String name = socket.getInetAddress().getHostAddress();
                ChannelTcpInOut channel = new ChannelTcpInOut(name, true, socket, replyHandler, channelEvents, RemoteChannelType.Server);
                opening.put(channel, name);
                channelNames.put(channel, name);
                return true;
            }
            return listener.onChannelMessage(messageType, data);
        }
    };

    private final ChannelListener channelEvents = new ChannelListener() {
        @Override
        public void onStatus(String remoteHost, String status) {
            listener.onStatus(remoteHost, status);
        }

        @Override
        public boolean onChannelMessage(ChannelMessageType messageType, Object data) {
            switch (messageType) {
                case NewHostChannel:
                    ChannelTcpInOut channel = (ChannelTcpInOut) data;
                    opening.remove(channel);
                    channels.addIfAbsent(channel);
                    logEvent(channelNames.get(channel), "connected", channels.size(), channel.getHost());
                    return true;
                case IsDone:
                    // a writer that could not connect reports its host name, not its channel
                    for (ChannelTcpInOut done : channels) {
                        if (done == data || done.isClosed()) forget(done);
                    }
                    for (ChannelTcpInOut done : opening.keySet()) {
                        if (done == data || done.isClosed()) forget(done);
                    }
                    return true;
                case Error:
                    logAlert("channel", String.valueOf(data), 0);
                    return listener.onChannelMessage(messageType, data);
                default:
                    return listener.onChannelMessage(messageType, data);
            }
        }
    };
    //endregion

    //region requests and replies
    /**
     * Keeps each reply under its RequestGuid, parsed into the message class its reader expects,
     * and wakes the request's waiter; a thumbnail reply is handed to the engine's thumbnail pass.
     */
    private final MessageCallback replyHandler = new MessageCallback() {
        @Override
        public boolean onMessage(MessageType type, Object data) {
            Message2 msg = (Message2) data;
            UUID id = msg.getRequestGuid();
            Message2 reply;
            switch (type) {
                case GetHostNamesReply:
                    reply = MessageCodec.createUserHostListMessage(msg);
                    break;
                case GetFoldersReply:
                    reply = MessageCodec.createCredentialedFolderRequest(msg);
                    break;
                case GetFolderFileChunkReply:
                    reply = MessageCodec.createFileChunkInfo(msg);
                    break;
                default:
                    reply = msg;
                    break;
            }
            if (id == null || reply == null) {
                return listener.onChannelMessage(ChannelMessageType.Message, msg);
            }
            replies.put(id, reply);
            Semaphore semaphore = semaphores.get(id);
            if (semaphore != null) {
                semaphore.release();
            }
            if (type == MessageType.FileGetImageReply) {
                AppLog.postFlagWithUuid(AppLog.FLAG_8192, id);
            }
            return true;
        }
    };

    private ChannelTcpInOut channelFor(String name, StringBuilder errorMessage) {
        ChannelTcpInOut channel = findChannel(name);
        if (channel == null && !channels.isEmpty()) {
            channel = channels.get(0);
        }
        if (channel == null) {
            errorMessage.append(MainActivity.getLocalizedString("error_communication_channel_not_found"));
        }
        return channel;
    }

    private boolean sendRequest(ChannelTcpInOut channel, UUID id, byte[] packet, String tag, StringBuilder errorMessage) {
        semaphores.put(id, new Semaphore(0));
        if (packet == null || !channel.send(packet, tag)) {
            semaphores.remove(id);
            errorMessage.append(MainActivity.getLocalizedString("error_communication_channel_not_found"));
            return false;
        }
        return true;
    }

    // sends and waits for the reply; null after a timeout or an Error reply, its text in errorMessage
    private Message2 request(ChannelTcpInOut channel, UUID id, byte[] packet, String tag, StringBuilder errorMessage) throws InterruptedException {
        if (!sendRequest(channel, id, packet, tag, errorMessage)) {
            return null;
        }
        long timeout = Math.max(replyTimeoutMs, channel.getTimeout());
        semaphores.get(id).tryAcquire(timeout, TimeUnit.MILLISECONDS);
        Message2 reply = takeReply(id);
        if (reply == null) {
            errorMessage.append(String.format(MainActivity.getLocalizedString("error_file_transfer_timeout"),
                    String.format("%d %s", timeout / 1000, MainActivity.getLocalizedString("uom_second"))));
        } else if (reply.getType() == MessageType.Error) {
            errorMessage.append(((StatusMessage) reply).getMessage());
            return null;
        }
        return reply;
    }

    public Semaphore getSemaphore(UUID id) {
        return semaphores.get(id);
    }

    public Message2 takeReply(UUID id) {
        semaphores.remove(id);
        return replies.remove(id);
    }

    public void removeSemaphore(UUID id) {
        semaphores.remove(id);
    }

    public void discardReply(UUID id) {
        replies.remove(id);
    }

    /**
     * Browse: the computers the linked computer knows (GetHostNames), or the drives or folder
     * content at parentDir (GetFolders; include hidden sets bit 1 of the instruction flags).
     */
    public UUID getNetworkItems(FileNode item, FileNodeType command, String parentDir, boolean includeHidden, FlagHolder isEnabled,
                                Position replyTimeout, StringBuilder errorMessage) {
        isEnabled.value = true;
        ChannelTcpInOut channel = channelFor(item.displayName, errorMessage);
        if (channel == null) {
            return null;
        }
        UUID id = UUID.randomUUID();
        String target = channel.getHost().getIpAddress();
        byte[] packet;
        if (command == FileNodeType.Computer) {
            packet = MessageCodec.encodeGetHostNames(localName(), localHost.getIpAddress(), target, id, instanceCode,
                    getLanguageId(), android.os.Process.myPid(), 0, "", "", getWifiLevel(new int[1]), MainActivity.deviceId, "");
        } else {
            String folder = command == FileNodeType.Drive ? "" : parentDir;
            packet = MessageCodec.encodeGetFolders(localName(), localHost.getIpAddress(), target, id, instanceCode,
                    channel.getHost().getHostName(), folder == null ? "" : folder, "", includeHidden ? 1L : 0L, getLanguageId(),
                    android.os.Process.myPid(), 0, "", "", MainActivity.deviceId, "");
        }
        replyTimeout.offset = Math.max(replyTimeout.offset, channel.getTimeout());
        return sendRequest(channel, id, packet, "getNetworkItems", errorMessage) ? id : null;
    }

    /**
     * Download: asks for chunk chunkIndex (chunkBytes long) of remotePath; the request's GroupGuid
     * is the file's transferId, its RequestGuid the returned id.
     */
    public UUID getFolderFileChunk(int imageId, String computer, String sourcePath, String storagePath, String localPath,
                                   String remotePath, int chunkBytes, int chunkIndex, UUID transferId, Position replyTimeout,
                                   StringBuilder errorMessage) {
        ChannelTcpInOut channel = channelFor(computer, errorMessage);
        if (channel == null) {
            return null;
        }
        UUID id = UUID.randomUUID();
        byte[] packet = MessageCodec.encodeChunkTransfer(MessageType.GetFolderFileChunk, instanceCode, imageId, transferId,
                channel.getHost().getHostName(), remotePath, localName(), localPath, 0, chunkBytes, 0, chunkIndex,
                null, id, MainActivity.deviceId, "", getLanguageId());
        replyTimeout.offset = Math.max(replyTimeout.offset, channel.getTimeout());
        return sendRequest(channel, id, packet, "getFolderFileChunk", errorMessage) ? id : null;
    }

    /**
     * Creates folder name under parent on the computer (CreateFolder with the folder request
     * layout).
     */
    public UUID createFolder(int imageId, String computer, String root, String parent, String name, String desktopIni,
                             Position replyTimeout, StringBuilder errorMessage) {
        ChannelTcpInOut channel = channelFor(computer, errorMessage);
        if (channel == null) {
            return null;
        }
        UUID id = UUID.randomUUID();
        String folder = (parent == null || parent.isEmpty()) ? name : FileNode.buildPath(parent, name);
        byte[] packet = MessageCodec.encodeFolderRequest(MessageType.CreateFolder, instanceCode, imageId, 0,
                channel.getHost().getIpAddress(), root, folder, desktopIni, id, MainActivity.deviceId, "", getLanguageId());
        replyTimeout.offset = Math.max(replyTimeout.offset, channel.getTimeout());
        return sendRequest(channel, id, packet, "createFolder", errorMessage) ? id : null;
    }

    /**
     * Thumbnail of a computer file: FileGetImage with the folder request layout, root folder
     * "folder", file "path" of the table (nothing in the code fixes the wire form; this layout
     * carries exactly the two values the reply's tag, url and subject give back). The reply is
     * kept in replies and posted to the engine by its id.
     */
    public boolean requestThumbnail(StringTable request, StringBuilder errorMessage) {
        ChannelTcpInOut channel = channelFor(request.get("host"), errorMessage);
        if (channel == null) {
            return false;
        }
        UUID id = UUID.randomUUID();
        byte[] packet = MessageCodec.encodeFolderRequest(MessageType.FileGetImage, instanceCode, 0, 0,
                channel.getHost().getIpAddress(), request.get("folder"), request.get("path"), "", id, MainActivity.deviceId, "",
                getLanguageId());
        return sendRequest(channel, id, packet, "requestThumbnail", errorMessage);
    }

    /**
     * Upload: the file goes in chunks of maxChunkBytes as SaveFolderFileChunkToDisk, the
     * counterpart of the download's GetFolderFileChunk with the same chunk layout (nothing in the
     * code fixes the wire form); each chunk waits for its reply. The passKey goes as ToDeviceID.
     * Returns targetName, or null with the reason in errorMessage.
     */
    public String sendFile(String host, String share, String passKey, String targetName, String localPath, StringBuilder errorMessage) {
        ChannelTcpInOut channel = findChannel(host);
        if (channel == null) channel = findChannel(share);
        if (channel == null) {
            errorMessage.append(MainActivity.getLocalizedString("error_communication_channel_not_found"));
            return null;
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(new File(localPath), "r");
            long length = file.length();
            long count = Math.max(1, (length + maxChunkBytes - 1) / maxChunkBytes);
            UUID transferId = UUID.randomUUID();
            for (long index = 0; index < count; index++) {
                byte[] chunk = new byte[(int) Math.min(maxChunkBytes, length - index * maxChunkBytes)];
                file.seek(index * maxChunkBytes);
                file.readFully(chunk);
                UUID id = UUID.randomUUID();
                byte[] packet = MessageCodec.encodeChunkTransfer(MessageType.SaveFolderFileChunkToDisk, instanceCode, 0, transferId,
                        localName(), new File(localPath).getName(), share, targetName, length, maxChunkBytes, count, index,
                        chunk, id, MainActivity.deviceId, passKey, getLanguageId());
                if (request(channel, id, packet, "sendFile", errorMessage) == null) {
                    return null;
                }
            }
            return targetName;
        } catch (Exception ex) {
            Log.e(logTag, String.format("sendFile. Ex:%s", ex.getMessage()));
            errorMessage.append(ex.getMessage());
            return null;
        } finally {
            try {
                if (file != null) file.close();
            } catch (Exception ignore) {
            }
        }
    }
    //endregion
}

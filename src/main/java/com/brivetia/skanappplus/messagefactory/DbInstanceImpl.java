/*
 * Stores one SQL instance description and converts it to and from the field message format through
 * MessageCodec. parseFrom reads type-length-value fields in any order. It sets strings and ints,
 * ORs a protocol bit into protocolFlags for each address field, and appends connection strings and
 * resolved IP addresses. serialize writes a group header with a zero length, then the fields in a
 * fixed order, then patches that header with the byte count that follows it. initialize gives the
 * string fields empty values and instanceCode 24 zero bytes before any parse.
 */
package com.brivetia.skanappplus.messagefactory;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;

public class DbInstanceImpl implements DbInstance {
    private String hostName;
    private String sqlInstanceName;
    private boolean clustered;
    private String sqlVersion;
    private String tcpAddress;
    private String namedPipesAddress;
    private String viaAddress;
    /**
     * OR of SqlConnectionProtocol values, one per address field seen by parseFrom. Nothing in this
     * class clears it, so a second parse only adds bits.
     */
    private int protocolFlags;
    private String msSignature;
    private boolean enabled;

    private int instanceId;
    private String go2GetInstanceName;
    /**
     * Kept at 24 bytes: initialize allocates 24, and parseFrom replaces it only from a 24-byte
     * field. setInstanceCode and setKeyHex write into the existing array. getInstanceCode hands
     * out this array itself, so callers that change it change the record.
     */
    private byte[] instanceCode;
    private byte[] keyMaterial;
    /**
     * Raw int from the DeleteOrMoveOrigFile field, written back unchanged by serialize; no
     * accessor exposes it.
     */
    private int deleteOrMoveOrigFile;
    /**
     * Turns instanceCode into text for verifyInstanceId.
     */
    private TextEncoder decoder;
    /**
     * Ordered list. Entry 0 is the one getConnectionString returns and serialize writes. parseFrom
     * appends to it, and prependConnectionString inserts at the front.
     */
    private ArrayList<String> connectionStrings;
    /**
     * Kept free of duplicates by addIpAddress, in insertion order.
     */
    private ArrayList<InetAddress> ipAddresses;
    private int currentUpdate;
    private int nextUpdate;

    public DbInstanceImpl() {
        enabled = true;
        initialize();
    }

    @Override
    public void setEnabled(boolean value) {
        enabled = value;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Called only from the constructor; protocolFlags, currentUpdate and nextUpdate are not set
     * here and keep Java's default of 0.
     */
    private void initialize() {
        connectionStrings = new ArrayList<String>();
        ipAddresses = new ArrayList<InetAddress>();
        instanceId = 0;
        go2GetInstanceName = "";
        instanceCode = new byte[24];
        deleteOrMoveOrigFile = 0;

        decoder = new TextEncoder();
        // placeholder key
        keyMaterial = new byte[24];

        hostName = "";
        sqlInstanceName = "";
        clustered = false;
        sqlVersion = "";
        tcpAddress = "";
        namedPipesAddress = "";
        viaAddress = "";
        msSignature = "";
    }

    @Override
    public InetAddress getIpAddress(int index) {
        // An out-of-range index yields null instead of an exception.
        if (index < 0 || index >= ipAddresses.size())
            return null;

        return ipAddresses.get(index);
    }

    @Override
    public int getIpAddressCount() {
        return ipAddresses.size();
    }

    @Override
    public void addIpAddress(InetAddress address) {
        for (int i = 0; i < ipAddresses.size(); i++) {
            InetAddress one = ipAddresses.get(i);
            if (one.toString().equals(address.toString()))
                return;
        }

        ipAddresses.add(address);
    }

    public void clearIpAddresses() {
        ipAddresses.clear();
    }

    /**
     * Returns false if either array is null, even when both are; otherwise compares the lengths,
     * then each byte.
     */
    public static boolean equalArrays(byte[] a, byte[] b) {
        if (a == null || b == null)
            return false;

        if (a.length != b.length)
            return false;

        for (int i = 0; i < a.length; i++)
            if (a[i] != b[i])
                return false;

        return true;
    }

    @Override
    public boolean matchesInstanceCode(byte[] value) {
        if (instanceCode == null || value == null)
            return false;

        if (instanceCode.length != value.length)
            return false;

        for (int i = 0; i < instanceCode.length; i++)
            if (instanceCode[i] != value[i])
                return false;

        return true;
    }

    @Override
    public String getFullName() {
        return hostName + "." + sqlInstanceName;
    }

    @Override
    public String getMsSignature() {
        return msSignature;
    }

    @Override
    public boolean parseFrom(byte[] value) {
        if (value.length < 8)
            return false;

        // One-element array so that each MessageCodec read can advance the shared position.
        int[] offset = new int[1];
        offset[0] = 0;
        int total = value.length;

        while (offset[0] < total) {
            int type = MessageCodec.readInt(value, offset);
            int length = MessageCodec.readInt(value, offset);
            FieldType fieldType = MessageCodec.toFieldType(type);

            // Checks that the value fits before any case reads it.
            if (offset[0] + length > total)
                return false;

            switch (fieldType) {
                case DbHostName:
                    hostName = MessageCodec.readUtf16String(value, length, offset);
                    break;

                case DbSqlInstanceName:
                    sqlInstanceName = MessageCodec.readUtf16String(value, length, offset);
                    break;

                case DbInstanceIsClustered:
                    if (length != 1)
                        return false;

                    clustered = MessageCodec.readBoolean(value, length, offset);
                    break;

                case DbSqlVersion:
                    sqlVersion = MessageCodec.readUtf16String(value, length, offset);
                    break;

                // Each address field sets its protocol bit even when the text is empty, so
                // hasProtocols turns true once any of the three appears. TCP plus NamedPipes gives
                // Tcp | NamedPipes.
                case DbProtocolIp:
                    tcpAddress = MessageCodec.readUtf16String(value, length, offset);
                    protocolFlags |= SqlConnectionProtocol.Tcp.getValue();
                    break;

                case DbProtocolNp:
                    namedPipesAddress = MessageCodec.readUtf16String(value, length, offset);
                    protocolFlags |= SqlConnectionProtocol.NamedPipes.getValue();
                    break;

                case DbProtocolVia:
                    viaAddress = MessageCodec.readUtf16String(value, length, offset);
                    protocolFlags |= SqlConnectionProtocol.VIA.getValue();
                    break;

                case DbInstanceId:
                    if (length != 4)
                        return false;

                    instanceId = MessageCodec.readInt(value, offset);
                    break;

                case DbGo2GetInstanceName:
                    go2GetInstanceName = MessageCodec.readUtf16String(value, length, offset);
                    break;

                // Replaces the array with the read bytes rather than copying into the old one.
                // Arrays handed out earlier by getInstanceCode therefore no longer track the
                // record.
                case DbInstanceCode:
                    if (length != 24)
                        return false;

                    instanceCode = MessageCodec.readBytes(value, length, offset);
                    break;

                case DbMsSignature:
                    msSignature = MessageCodec.readUtf16String(value, length, offset);
                    break;

                case DeleteOrMoveOrigFile:
                    if (length != 4)
                        return false;

                    int flag = MessageCodec.readInt(value, offset);
                    deleteOrMoveOrigFile = flag;
                    break;

                case CurrentUpdate:
                    if (length != 4)
                        return false;

                    currentUpdate = MessageCodec.readInt(value, offset);
                    break;

                case NextUpdate:
                    if (length != 4)
                        return false;

                    nextUpdate = MessageCodec.readInt(value, offset);
                    break;

                // Each occurrence is appended, so repeated fields keep all their values in message
                // order.
                case ConnectionString:
                    String connection = MessageCodec.readUtf16String(value, length, offset);
                    connectionStrings.add(connection);
                    break;

                case IpAddress:
                    int size = length;
                    byte[] ipData = MessageCodec.readBytes(value, size, offset);
                    // A fresh position of 0, because ipData is its own array.
                    int[] sizeBuffer = new int[1];
                    sizeBuffer[0] = 0;
                    String buffer = MessageCodec.readUtf16String(ipData, size, sizeBuffer);
                    String[] entries = buffer.split(";");

                    for (int i = 0; i < entries.length; i++) {
                        String entry = entries[i];

                        if (entry.isEmpty())
                            continue;

                        try {
                            InetAddress address = InetAddress.getByName(entry);
                            addIpAddress(address);
                        }
                        catch(Exception error) {
                        }
                    }

                    break;

                // Reads nothing, so the next loop pass starts right after the group header and the
                // group's inner fields are parsed as if they were top-level.
                case DbInstanceGroup:
                    break;

                default:
                    offset[0] += length;
                    break;
            }
        }

        return true;
    }

    @Override
    public byte[] serialize(boolean verbose) {
        ArrayList<byte[]> buffer = new ArrayList<byte[]>();
        int[] length = new int[1];
        length[0] = 0;

        // groupIndex remembers which buffer entry holds the group header, so its zero length can
        // be patched once the total is known.
        int groupIndex = MessageCodec.addRawIntField(FieldType.DbInstanceGroup, 0, buffer, length);
        MessageCodec.addIntField(FieldType.DbInstanceId, getInstanceId(), buffer, length);

        MessageCodec.addStringField(FieldType.DbMsSignature, getMsSignature(), buffer, length);
        MessageCodec.addStringField(FieldType.DbHostName, getHostName(), buffer, length);
        MessageCodec.addStringField(FieldType.DbSqlInstanceName, getSqlInstanceName(), buffer, length);
        MessageCodec.addStringField(FieldType.DbSqlVersion, this.sqlVersion, buffer, length);
        MessageCodec.addBooleanField(FieldType.DbInstanceIsClustered, this.clustered, buffer, length);

        MessageCodec.addStringField(FieldType.DbGo2GetInstanceName, getGo2GetInstanceName(), buffer, length);
        MessageCodec.addBytesField(FieldType.DbInstanceCode, getInstanceCode(), buffer, length);

        MessageCodec.addIntField(FieldType.DeleteOrMoveOrigFile, this.deleteOrMoveOrigFile, buffer, length);

        MessageCodec.addIntField(FieldType.CurrentUpdate, getCurrentUpdate(), buffer, length);
        MessageCodec.addIntField(FieldType.NextUpdate, getNextUpdate(), buffer, length);

        // Only the first connection string goes out, or an empty string when there is none; the
        // protocol argument does not change which one.
        MessageCodec.addStringField(FieldType.ConnectionString, getConnectionString(SqlConnectionProtocol.Tcp), buffer, length);

        // Of the three addresses only the TCP one is written, and the IP list is written only
        // together with it.
        if (!getTcpAddress().isEmpty()) {
            MessageCodec.addStringField(FieldType.DbProtocolIp, getTcpAddress(), buffer, length);

            StringBuilder ipAddresses = new StringBuilder();
            for (int i = 0; i < this.ipAddresses.size(); i++)
                ipAddresses.append(this.ipAddresses.get(i).getHostAddress() + ";");

            if (ipAddresses.length() > 0) {
                // Java resolves "Unicode" to UTF-16, whose encoder puts a big-endian byte-order
                // mark first. The bytes then pass through copyIfByteOrderMark before they are
                // stored.
                Charset unicode = Charset.forName("Unicode");

                byte[] value = ipAddresses.toString().getBytes(unicode);
                value = MessageCodec.copyIfByteOrderMark(value);

                MessageCodec.addBytesField(FieldType.IpAddress, value, buffer, length);
            }
        }

        int[] groupLengthValue = new int[1];
        // The group length excludes the group header itself: with 300 bytes in all and an 8-byte
        // header it becomes 292.
        groupLengthValue[0] = length[0] - MessageCodec.getFieldHeaderSize();

        MessageCodec.patchLength(buffer.get(groupIndex), groupLengthValue);

        byte[] result = new byte[length[0]];
        int total = 0;

        for (int i = 0; i < buffer.size(); i++) {
            byte[] one = buffer.get(i);
            System.arraycopy(one, 0, result, total, one.length);
            total += one.length;
        }

        return result;
    }

    @Override
    public boolean hasProtocols() {
        return (protocolFlags > 0);
    }

    @Override
    public boolean verifyInstanceId() {
        try {
            String[] numbers = decoder.bytesToText(instanceCode).split(";", 10);
            int encoded = Integer.parseInt(numbers[1]);

            if (encoded != instanceId)
                return false;

            return true;

        } catch (Exception error) {
            return false;
        }
    }

    @Override
    public boolean hasInstanceId() {
        // Zero and negative ids count as no id.
        return (instanceId > 0);
    }

    @Override
    public int getProtocolFlags() {
        return protocolFlags;
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public String getUpperHostName() {
        if (hostName.isEmpty())
            return "";

        int end = hostName.indexOf("\\");
        if (end < 0)
            return hostName.toUpperCase();

        String result = hostName.substring(0, end).toUpperCase();
        return result;
    }

    @Override
    public String getSqlInstanceName() {
        return sqlInstanceName;
    }

    @Override
    public boolean isClustered() {
        return clustered;
    }

    @Override
    public String getSqlVersion() {
        return sqlVersion;
    }

    @Override
    public String getTcpAddress() {
        return tcpAddress;
    }

    @Override
    public String getNamedPipesAddress() {
        return namedPipesAddress;
    }

    @Override
    public String getViaAddress() {
        return viaAddress;
    }

    @Override
    public String getConnectionString(SqlConnectionProtocol protocol) {
        if (connectionStrings.size() > 0)
            return connectionStrings.get(0);

        return "";
    }

    @Override
    public String getProtocolAddress(SqlConnectionProtocol protocol) {
        switch (protocol) {
            case Tcp: return tcpAddress;
            case NamedPipes: return namedPipesAddress;
            case VIA: return viaAddress;
            default: return null;
        }
    }

    @Override
    public int getInstanceId() {
        return instanceId;
    }

    @Override
    public void setInstanceId(int value) {
        instanceId = value;
    }

    @Override
    public String getGo2GetInstanceName() {
        return go2GetInstanceName;
    }

    @Override
    public void setGo2GetInstanceName(String value) {
        go2GetInstanceName = value;
    }

    @Override
    public byte[] getInstanceCode() {
        return instanceCode;
    }

    @Override
    public void setInstanceCode(byte[] value) {
        // Input that is null or not 24 bytes long is ignored. The bytes are copied into the
        // existing array, so the caller may reuse its own array afterwards.
        if (value == null || value.length != 24)
            return;

        System.arraycopy(value, 0, instanceCode, 0, value.length);
    }

    @Override
    public String getInstanceCodeHex() {
        StringBuilder encoded = new StringBuilder();

        for (int i = 0; i < instanceCode.length; i++)
            encoded.append(String.format("%02x", (0xff & instanceCode[i])));

        return encoded.toString();
    }

    @Override
    public void setKeyHex(String value) {
        int at = 0;
        int pos = 0;

        while (pos < value.length()) {
            if (at >= instanceCode.length)
                return;

            String entry = value.substring(pos, pos + 2);
            pos += 2;
            int one = Integer.parseInt(entry, 16);
            instanceCode[at] = (byte) one;
            at++;
        }
    }

    @Override
    public void prependConnectionString(String value) {
        connectionStrings.add(0, value);
    }

    @Override
    public int getCurrentUpdate() {
        return currentUpdate;
    }

    @Override
    public int getNextUpdate() {
        return nextUpdate;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void copyFrom(DbInstance value) {
    }

    @Override
    public String translate(String value) {
        return null;
    }

    public void mergeFrom(DbInstance value) {

    }

    @Override
    public String lookup(String key) {
        return null;
    }

    @Override
    public boolean matchesUuid(UUID key) {
        return false;
    }

    @Override
    public int getPort() {
        return 0;
    }

    @Override
    public void setAlias(String name) {

    }

    @Override
    public void reset() {

    }
}

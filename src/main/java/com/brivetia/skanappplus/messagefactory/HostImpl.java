/*
 * Models a remote host decoded from bytes. parse walks a flat sequence of code and size fields and
 * fills in names, addresses, device ids, the handshake GUID, per-device permission flags and
 * DbInstance entries; it skips any field type it does not handle. The DbInstance list and the
 * pending-blob list live here. The add and remove methods match instances by instance code and
 * match blobs with DbInstanceImpl.equalArrays rather than by reference. Identity between hosts
 * rests on the handshake GUID, which starts random and is replaced when parse meets a
 * HostHandshakeGuid field.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

public class HostImpl implements Host {
    private String hostName;
    private String ipAddress;
    private String wifiName;
    private String deviceId;
    private String toDeviceId;
    private String deviceName;
    private int portNumber;
    private UUID hostHandshakeGuid;
    /**
     * Holds one entry per IpAddressPort field seen by parse; entries build up across parse calls
     * and nothing in this class removes them.
     */
    private ArrayList<HostEndpoint> hostEndpoints = new ArrayList<>();
    private ArrayList<DbInstance> dbInstances =new ArrayList<>();
    private String relayServer;
    private String statusText;
    /**
     * Kept free of equal-content duplicates because updatePendingBlob checks hasBlob before
     * adding.
     */
    private List<byte[]> pendingBlobs;
    /**
     * Maps a device id to an int flag; Hashtable rejects null keys, so a null device id makes the
     * perm-flag methods throw NullPointerException.
     */
    private Hashtable<String, Integer> devicePermFlags;

    public HostImpl()
    {
        pendingBlobs = new ArrayList<>();
        statusText = "";
        relayServer = "";
        // A fresh random GUID makes two unparsed HostImpl objects count as different hosts in
        // isSameHost.
        hostHandshakeGuid = UUID.randomUUID();
        devicePermFlags = new Hashtable<String, Integer>();
    }

    @Override
    public void setHostName(String name) {
        this.hostName = name;
    }

    @Override
    public void setIpAddress(String ipv4Address) {
        this.ipAddress = ipv4Address;
    }

    @Override
    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    @Override
    public int getPermFlag(String deviceId) {
        if (devicePermFlags.containsKey(deviceId)) {
            return devicePermFlags.get(deviceId);
        }
        return 0;
    }

    @Override
    public boolean removePermFlag(String deviceId) {
        boolean removed = false;
        if (devicePermFlags.containsKey(deviceId)) {
            devicePermFlags.remove(deviceId);
            removed = true;
        }
        return removed;
    }

    @Override
    public void putPermFlag(String deviceId, int flag) {
        devicePermFlags.put(deviceId, flag);
    }

    @Override
    public void updatePendingBlob(byte[] blob, boolean add) {
        if (add) {
            if (!hasBlob(blob))
                pendingBlobs.add(blob);
        } else {
            for(int i=0; i<pendingBlobs.size(); i++) {
                if (DbInstanceImpl.equalArrays(pendingBlobs.get(i), blob)) {
                    pendingBlobs.remove(i);
                    break;
                }
            }
        }
    }

    @Override
    public String getRelayServer() {
        return this.relayServer;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getFromDeviceId() {
        return deviceId;
    }

    @Override
    public String getToDeviceId() {
        return toDeviceId;
    }

    @Override
    public int getPortNumber() {
        return portNumber;
    }

    @Override
    public String getHostName() {
        return this.hostName;
    }

    @Override
    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public UUID getHostHandshakeGuid() {
        return hostHandshakeGuid;
    }

    @Override
    public ArrayList<DbInstance> getDbInstances() {
        return dbInstances;
    }

    @Override
    public void addDbInstance(DbInstance dbInstance) {
        if (containsDbInstance(dbInstance.getInstanceCode())) {
            //find and remove the existing instance with the same code
            for(int i=0; i< dbInstances.size(); i++) {
                if (dbInstances.get(i).matchesInstanceCode(dbInstance.getInstanceCode())) {
                    dbInstances.remove(i);
                    break;
                }
            }
        }

        dbInstances.add(dbInstance);
    }

    @Override
    public DbInstance findDbInstance(byte[] code) {
        for(int i=0; i<dbInstances.size(); i++) {
            DbInstance dbInstance = dbInstances.get(i);
            if (dbInstance.matchesInstanceCode(code))
                return dbInstance;
        }
        return null;
    }

    @Override
    public void deactivateDbInstance(byte[] code) {
        DbInstance dbInstance = findDbInstance(code);
        if (dbInstance != null)
        {
            dbInstance.setEnabled(false);
        }
    }

    @Override
    public boolean containsDbInstance(byte[] code) {
        for(int i=0; i<dbInstances.size(); i++) {
            DbInstance dbInstance  = dbInstances.get(i);
            if (dbInstance.matchesInstanceCode(code))
                return true;
        }
        return false;
    }

    @Override
    public String getStatusText() {
        return statusText;
    }

    @Override
    public boolean parse(byte[] payload) {
        // pos is a one-element array so that the MessageCodec readers can move one shared read
        // cursor. Each loop pass reads an int code and an int size before the value.
        int[] pos=new int[]{0};
        int length = payload.length;
        while (pos[0]<length) {
            int code = MessageCodec.readInt(payload, pos);
            int size = MessageCodec.readInt(payload, pos);
            FieldType type = MessageCodec.toFieldType(code);
            // Rejects a negative size or one that runs past the end; for example, size 20 with 12
            // bytes left returns false. Fields already applied keep their new values.
            if (size < 0 || size > length - pos[0])
                return false;
            if (size == 0) {
                pos[0]++;   // null field needs to be skipped
                continue;
            }

            switch(type) {
                // A group header only wraps the fields after it, so nothing is consumed here and
                // this same loop reads its contents as ordinary fields.
                case HostGroup:
                    break;
                case HostName:
                    this.hostName = MessageCodec.readUtf16String(payload, size, pos);
                    break;
                case IpAddressPort:
                    String text = MessageCodec.readUtf16String(payload, size, pos);
                    String[] values = text.split(";");
                    HostEndpoint endpoint = new HostEndpoint(values[0], Integer.parseInt(values[1]));
                    hostEndpoints.add(endpoint);
                    break;
                case IpAddress:
                    this.ipAddress = MessageCodec.readUtf16String(payload, size, pos);
                    break;
                case PortNumber:
                    // The value is read with readInt, and size is not used for this field.
                    this.portNumber = MessageCodec.readInt(payload, pos);
                    break;
                case DeviceID:
                    this.deviceId = MessageCodec.readUtf16String(payload, size, pos);
                    break;
                case ToDeviceID:
                    this.toDeviceId = MessageCodec.readUtf16String(payload, size, pos);
                    break;
                case DeviceIDPermFlag:
                    // The text has the form deviceId:flag, so "dev1:3" stores flag 3 for dev1 and
                    // replaces any earlier flag for that id.
                    String[] entries = MessageCodec.readUtf16String(payload, size, pos).split(":");
                    putPermFlag(entries[0], Integer.parseInt(entries[1]));
                    break;
                case WifiName:
                    this.wifiName = MessageCodec.readUtf16String(payload, size, pos);
                    break;
                case RelayServer:
                    this.relayServer = MessageCodec.readUtf16String(payload, size, pos);
                    break;
                case HostHandshakeGuid:
                    this.hostHandshakeGuid = MessageCodec.readUuid(payload, size, pos);
                    break;
                case DbInstanceGroup:
                    // A new DbInstanceImpl decodes the group bytes. An instance that fails
                    // parseFrom is dropped without failing the whole parse.
                    byte[] instanceBytes = MessageCodec.readBytes(payload, size, pos);
                    DbInstance dbInstance = new DbInstanceImpl();
                    if (dbInstance.parseFrom(instanceBytes))
                        dbInstances.add(dbInstance);
                    break;
                default:
                    // Unhandled types are skipped by their declared size, which leaves the cursor
                    // on the next field header.
                    pos[0]+=size;
                    break;
            }
        }
        // True means every field header stayed within bounds; it does not mean that any particular
        // field was present.
        return true;
    }

    @Override
    public boolean isLocal() {
        // Always false in this class, whereas MobileHostImpl returns true.
        return false;
    }

    @Override
    public boolean isTablet() {
        return false;
    }

    @Override
    public void reset() {

    }

    @Override
    public boolean hasBlob(byte[] blob) {
        for(int i=0; i< pendingBlobs.size(); i++) {
            if (DbInstanceImpl.equalArrays(pendingBlobs.get(i), blob))
                return true;
        }
        return false;
    }

    @Override
    public boolean isSameHost(com.brivetia.skanappplus.messagefactory.Host host) {
        if (host == null)
            return false;
        return (hostHandshakeGuid.compareTo(host.getHostHandshakeGuid()) == 0);
    }
}

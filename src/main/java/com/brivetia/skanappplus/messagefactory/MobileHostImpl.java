/*
 * Describes the device this code runs on and encodes it as a host record or decodes one. The
 * Context constructor fills in the name, tablet flag, device id and a random handshake GUID.
 * refreshLocalAddresses and updateFromNetwork then pull the non-loopback IPv4 address, SSID, MAC
 * and Wi-Fi IP from the platform, and store any exception text as the status. serialize writes
 * these values as one HostGroup field that wraps all the others, and parse reads that layout back
 * into the same fields. The DbInstance and blob members keep no state here.
 */
package com.brivetia.skanappplus.messagefactory;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.brivetia.skanappplus.MainActivity;
import com.brivetia.skanappplus.network.ItemInfo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

public class MobileHostImpl implements MobileHost {
    private final String hostType = "HostMobile";
    private String hostName;
    private String ipAddress;
    private String macAddress;
    private String networkName;
    private String wifiName;
    private String wifiIpAddress;
    private String relayServer;
    private String ssid;
    private String deviceId;
    private String toDeviceId;
    private Context context;
    private String deviceAlias;
    private int portNumber;
    private UUID hostHandshakeGuid;
    private String errorMessage;
    private boolean isActive = false;
    private boolean tablet = false;
    /**
     * The same id-to-flag table as in HostImpl; serialize writes each entry and parse restores it.
     */
    private Hashtable<String, Integer> devicePermFlags;

    /**
     * Creates only the flag table; the names, wifiName, status text, context and handshake GUID
     * stay null until something sets them.
     */
    public MobileHostImpl() {
        devicePermFlags = new Hashtable<String, Integer>();
    }

    public MobileHostImpl(Context context) {
        this.context = context;
        this.wifiName = "";
        try {
            // Build.MODEL is the fallback name, and the Bluetooth adapter's name replaces it when
            // an adapter exists.
            this.hostName  = Build.MODEL;
            tablet = isTabletLayout(context);
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            if (myDevice != null)
                hostName = myDevice.getName();
        } catch (Exception e) {
            // A failure here does not stop construction; its message becomes the status text.
            this.errorMessage = e.getLocalizedMessage();
        }

        this.deviceId = MainActivity.deviceId;
        this.networkName = "";
        wifiIpAddress = "";
        this.ipAddress = "";
        this.portNumber = 0;
        // An empty string rather than null means "no error" for getStatusText.
        if (this.errorMessage == null)
            this.errorMessage = "";
        // Each constructed instance gets a new random GUID, which isSameHost uses as the host's
        // identity.
        this.hostHandshakeGuid = UUID.randomUUID();
        devicePermFlags = new Hashtable<String, Integer>();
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
    public boolean isTablet() {
        return this.tablet;
    }

    public void setTablet(boolean tablet) {
        this.tablet = tablet;
    }

    /**
     * Masks the size bits of screenLayout and accepts LARGE or above; with Android's constants, 3
     * (large) and 4 (xlarge) pass and 2 (normal) does not.
     */
    public static boolean isTabletLayout(Context tcontext){
        return (tcontext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Builds one block per field and then joins them. pos[0] counts the bytes written so far,
     * which is why it becomes the array size at the end.
     */
    @Override
    public byte[] serialize() {
        ArrayList<byte[]> mBlocks = new ArrayList<byte[]>();
        int[] pos = new int[]{0};
        //insert dummy group
        int groupFieldIndex = MessageCodec.addRawIntField(FieldType.HostGroup, 0, mBlocks, pos);
        MessageCodec.addStringField(FieldType.HostName, getHostName(), mBlocks, pos);
        MessageCodec.addStringField(FieldType.DeviceID, getDeviceId(), mBlocks, pos);
        MessageCodec.addStringField(FieldType.WifiName, getWifiName(), mBlocks, pos);
        // RelayServer is written only when non-empty, so the decoder then sees no RelayServer
        // field at all.
        if ((getRelayServer() != null) && (!getRelayServer().isEmpty()))
            MessageCodec.addStringField(FieldType.RelayServer, getRelayServer(), mBlocks, pos);
        MessageCodec.addGuidField(FieldType.HostHandshakeGuid, hostHandshakeGuid, mBlocks, pos);
        // IpAddress carries the Wi-Fi address and IpAddressCellular carries the interface address;
        // parse maps each back to the same field.
        MessageCodec.addStringField(FieldType.IpAddress, getWifiIpAddress(), mBlocks, pos);
        MessageCodec.addStringField(FieldType.IpAddressCellular, getIpAddressCellular(), mBlocks, pos);
        MessageCodec.addBooleanField(FieldType.IsTablet, tablet, mBlocks, pos);
        // FromDeviceID repeats deviceId. parse stores both DeviceID and FromDeviceID into
        // deviceId, so the later one wins, and here both hold the same value.
        if ((deviceId != null) && (!deviceId.isEmpty()))
            MessageCodec.addStringField(FieldType.FromDeviceID, getDeviceId(), mBlocks, pos);
        if ((toDeviceId != null) && (!toDeviceId.isEmpty()))
            MessageCodec.addStringField(FieldType.ToDeviceID, getToDeviceId(), mBlocks, pos);

        // Each flag becomes one id:flag string field, such as "dev1:3". Hashtable key order is
        // unspecified, so the field order can vary between calls.
        for(String deviceId: devicePermFlags.keySet()) {
            String value = String.format("%s:%d", deviceId, devicePermFlags.get(deviceId));
            MessageCodec.addStringField(FieldType.DeviceIDPermFlag, value, mBlocks, pos);
        }

        //add the size of the group
        byte[] dummyBlock = mBlocks.get(groupFieldIndex);
        // The group length is the total minus one field header, which covers every byte after the
        // group's own header; parse's HostGroup check expects exactly this, so 300 bytes in all
        // with an h-byte header gives 300 − h.
        MessageCodec.patchLength(dummyBlock, new int[] { pos[0] - MessageCodec.getFieldHeaderSize() });

        //create one big block of bytes
        int size = pos[0];
        // pos[0] now equals the sum of all block lengths, so the copy loop fills the array
        // exactly.
        byte[] data = new byte[size];

        int loc = 0;
        for(int i=0; i<mBlocks.size(); i++) {
            System.arraycopy(mBlocks.get(i), 0, data, loc, mBlocks.get(i).length);
            loc += mBlocks.get(i).length;
        }
        return data;
    }

    @Override
    public void setHostName(String name) {
        hostName = name;
    }

    @Override
    public String getRelayServer() {
        return relayServer;
    }

    @Override
    public boolean isSameHost(com.brivetia.skanappplus.messagefactory.Host host) {
        return (host != null) && (hostHandshakeGuid.compareTo(host.getHostHandshakeGuid()) == 0);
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
    public boolean isLocal() {
        // True marks this as the device's own host record, whereas HostImpl returns false.
        return true;
    }

    public boolean matchesWifiName(String name) {
        // The comparison ignores case; after updateFromNetwork, wifiName holds the cleaned SSID,
        // so this compares against that SSID.
        return wifiName.equalsIgnoreCase(name);
    }

    public String getWifiName() {
        return wifiName;
    }

    /**
     * For a numeric address string, InetAddress.getByName only parses the text; a name that cannot
     * be resolved gives false instead of an exception.
     */
    public boolean isIpv4Address(String input) {
        boolean result = false;
        try
        {
            InetAddress address = InetAddress.getByName(input);
            if (address instanceof Inet4Address)
                result = true;
        }
        catch(UnknownHostException e )
        {
        }
        return result;
    }

    public boolean isIpv6Address(String input) {
        boolean result = false;
        try
        {
            InetAddress address = InetAddress.getByName(input);
            if (address instanceof Inet6Address)
                result = true;
        }
        catch(UnknownHostException e )
        {
        }
        return result;
    }

    @Override
    public void deactivateDbInstance(byte[] code) {
    }

    /**
     * Stores the last non-loopback IPv4 address found across all interfaces in ipAddress, then
     * reads the MAC and SSID from the Wi-Fi connection. An exception stops the method, keeps any
     * address already set, and stores its message as the status text.
     */
    public void refreshLocalAddresses(ItemInfo itemInfo) {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (isIpv4Address(inetAddress.getHostAddress()))
                            ipAddress = inetAddress.getHostAddress();
                    }
                }
            }

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            macAddress = info.getMacAddress();
            // Removes an "SSID: " prefix and any double quotes, so a quoted Home becomes Home.
            ssid = info.getSSID().replace("SSID: ", "").replaceAll("\"","");
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
        }
    }

    @Override
    public String getFromDeviceId() {
        return this.deviceId;
    }

    @Override
    public String getToDeviceId() {
        return this.toDeviceId;
    }

    @Override
    public boolean containsDbInstance(byte[] code) {
        return false;
    }

    /**
     * Refreshes the Wi-Fi details only when no network is stored yet or when itemInfo names a
     * different one, ignoring case; otherwise the method does nothing.
     */
    public void updateFromNetwork(ItemInfo itemInfo) {
        try {
            if (wifiName.isEmpty() || (!matchesWifiName(itemInfo.getName())))
            {
                wifiName = itemInfo.getName();
                isActive = itemInfo.isConnected();

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                macAddress = info.getMacAddress();
                ssid = info.getSSID();

                DhcpInfo dhcp = wifiManager.getDhcpInfo();
                // broadcast address of the wifi subnet
                int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
                byte[] quads = new byte[4];
                for (int k = 0; k < 4; k++)
                    quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
                InetAddress.getByAddress(quads);

                // getIpAddress puts the first octet in the lowest byte, so the shifts read bytes
                // from low to high; for example, 0x1401A8C0 gives 192.168.1.20.
                int ipAddressLocal = info.getIpAddress();
                wifiIpAddress = String.format("%d.%d.%d.%d", (ipAddressLocal & 0xff),
                        (ipAddressLocal >> 8 & 0xff), (ipAddressLocal >> 16 & 0xff), (ipAddressLocal >> 24 & 0xff));

                ssid = info.getSSID().replace("SSID: ", "").replaceAll("\"", "");
                // wifiName is replaced with the cleaned SSID, so the next call compares itemInfo's
                // name against the SSID rather than against itemInfo's earlier name.
                wifiName = ssid;
            }
        } catch (Exception ex) {
            // Any failure, including a null context, is stored as the status text, and fields set
            // before the failure keep their new values.
            errorMessage = ex.getMessage();
        }
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getWifiIpAddress() {
        return wifiIpAddress;
    }

    @Override
    public String getIpAddressCellular() {
        // Returns the same ipAddress as getIpAddress: the interface address from
        // refreshLocalAddresses, or the IpAddressCellular field from parse.
        return ipAddress;
    }

    @Override
    public int getPortNumber() {
        return portNumber;
    }

    @Override
    public void setPortNumber(int portNumber) {

    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public void setIpAddress(String ipv4Address) {

    }

    @Override
    public boolean hasBlob(byte[] blob) {
        return false;
    }

    @Override
    public void updatePendingBlob(byte[] blob, boolean add) {

    }

    @Override
    public DbInstance findDbInstance(byte[] code) {
        return null;
    }

    @Override
    public ArrayList<DbInstance> getDbInstances() {
        // Returns null, not an empty list.
        return null;
    }

    @Override
    public void addDbInstance(DbInstance dbInstance) {

    }

    @Override
    public String getStatusText() {
        // Returns the last exception message stored, or an empty string after the Context
        // constructor when nothing failed; Exception.getMessage can itself return null.
        return this.errorMessage;
    }

    /**
     * Reads the layout that serialize writes. Unlike HostImpl, it accepts IsTablet and
     * IpAddressCellular, stores IpAddress into wifiIpAddress, and skips PortNumber, IpAddressPort
     * and DbInstanceGroup as unhandled.
     */
    @Override
    public boolean parse(byte[] payload) {
        int[] pos = new int[] { 0 };
        int length = payload.length;

        while (pos[0] < length) {
            int code = MessageCodec.readInt(payload, pos);
            int size = MessageCodec.readInt(payload, pos);
            FieldType type = MessageCodec.toFieldType(code);
            // Fails only when a field would run past the end; for example, size 40 with 30 bytes
            // left returns false, and fields already read keep their values.
            if ((pos[0] + size) > length)
                return false;
            if (size == 0) {
                pos[0]++;   // null field needs to be skipped
                continue;
            }
            switch (type) {
                case HostGroup:
                    // The group must span exactly the rest of the payload, so HostGroup is
                    // accepted only as the outer wrapper; this same loop then reads its contents.
                    if (size != (length - pos[0]))
                        return false;
                    break;
                case HostName:
                    hostName = MessageCodec.readUtf16String(payload, size, pos);
                    break;
                case DeviceID:
                    deviceId = MessageCodec.readUtf16String(payload, size, pos);
                    break;
                case WifiName:
                    wifiName = MessageCodec.readUtf16String(payload, size, pos);
                    break;
                case RelayServer:
                    relayServer = MessageCodec.readUtf16String(payload, size, pos);
                    break;
                case IpAddress:
                    wifiIpAddress = MessageCodec.readUtf16String(payload, size, pos);
                    break;
                case IpAddressCellular:
                    ipAddress = MessageCodec.readUtf16String(payload, size, pos);
                    break;
                case HostHandshakeGuid:
                    hostHandshakeGuid = MessageCodec.readUuid(payload, size, pos);
                    break;
                case IsTablet:
                    tablet = MessageCodec.readBoolean(payload, size, pos);
                    break;
                case FromDeviceID:
                    // FromDeviceID and DeviceID both write deviceId, so whichever comes later in
                    // the payload wins.
                    deviceId = MessageCodec.readUtf16String(payload, size, pos);
                    break;
                case ToDeviceID:
                    toDeviceId = MessageCodec.readUtf16String(payload, size, pos);
                    break;
                case DeviceIDPermFlag:
                    String[] entries = MessageCodec.readUtf16String(payload, size, pos).split(":");
                    // Uses the same id:flag format that serialize writes, and a repeated id
                    // replaces the earlier flag.
                    putPermFlag(entries[0], Integer.parseInt(entries[1]));
                    break;
                default:
                    pos[0] += size;
                    break;
            }
        }
        return true;
    }

    @Override
    public void reset() {

    }

    public void clearTransientState() {
    }



}

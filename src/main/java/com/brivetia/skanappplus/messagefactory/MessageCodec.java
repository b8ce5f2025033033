/*
 * Builds and reads a binary message format made of a 12-byte frame followed by type-length-value
 * fields. The frame holds the three ASCII letters of MAGIC_PREFIX, a protocol version byte, a
 * little-endian message type and a little-endian body length. Each encode method sizes one byte
 * array up front and calls writeHeader to lay down the frame plus the MessageNumber, TestId,
 * RequestGuid and LanguageLCID fields, 72 bytes in all. It then appends its own fields through the
 * write*Field helpers, which share a one-element offset array as a cursor, and finally runs
 * validateMessage before returning the array or null. Strings are encoded with the JDK's "Unicode"
 * charset and passed through copyIfByteOrderMark, while parseMessage, parseHostList,
 * readFieldHeader and the read* helpers walk the same layout back. The only shared mutable state
 * is messageCounter, from which every header draws its number under the class lock.
 */
package com.brivetia.skanappplus.messagefactory;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * All members are static, so the encoders share the header writer, the field writers and the
 * message counter without any instance.
 */
public class MessageCodec
{
    /**
     * Byte widths of an int, a long and a GUID value; each is added to getFieldHeaderSize() when
     * sizing, so an int field costs 12 bytes, a long field 16 and a GUID field 24.
     */
    public static final int INT_SIZE = 4;
    public static final int LONG_SIZE = 8;
    public static final int GUID_SIZE = 16;
    /**
     * Version byte written at offset 3 by the encoders that take no protocolVersion argument;
     * parseMessage and readMessageType read that byte back without checking its value.
     */
    public static final byte PROTOCOL_VERSION = 1;

    /**
     * Three letters that open every header; writeHeader casts each char to one byte, and
     * readMessageType compares the first three bytes of a received message against them to detect
     * NotAMessage.
     */
    private static String MAGIC_PREFIX = "G2G";
    /**
     * Source of the message number in every header; only nextMessageNumber changes it, under the
     * class lock, and since it starts at 0 the first header carries 1.
     */
    private static int messageCounter;

    /**
     * Encodes a host-up notice whose body is the host's own serialization appended raw after the
     * 72-byte base. It is synchronized on the class like nextMessageNumber, and returns null if
     * validateMessage rejects the result.
     */
    public static synchronized byte[] encodeMobileHostIsUp(byte protocolVersion,int testId, MobileHost mobileHost,UUID requestGuid,int languageLcid)
    {
        byte[] payload = mobileHost.serialize();
        // The size is the base plus the payload; for a 40-byte payload the array is 112 bytes and
        // the body length stored at offset 8 is 100, the array size minus the 12-byte frame.
        byte[] message = new byte[getMessageBaseSize() + payload.length];
        int length = message.length-getHeaderSize();
        // A one-element array serves as a mutable cursor: writeHeader and each write helper read
        // and advance offset[0], so after writeHeader it points at byte 72.
        int[] offset = new int[]{0};
        writeHeader(protocolVersion,MessageType.MobileHostIsUp.getValue(),testId,length,requestGuid,languageLcid,message,offset);
        // The payload has no type or length word of its own, so a reader has to know from the
        // message type alone that the rest of the body is the serialized host.
        System.arraycopy(payload,0,message,offset[0],payload.length);

        // A failed check drops the message; the caller receives null rather than an exception.
        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Encodes an instance availability notice: the header, then origin host name, process id,
     * channel type, instance code and status flag fields in that order. On a failed check it
     * prints the stack trace and returns null.
     */
    public static synchronized byte[] encodeNotifyInstanceAvailability(byte protocolVersion,int testId,
                                                                       String orgHostName,long orgProcessId,
                                                                       UUID requestGuid,int languageLcid,
                                                                       RemoteChannelType remoteChannelType,
                                                                       byte[] dbInstanceCode,int statusFlag)
    {
        // The JDK resolves the charset name "Unicode" to UTF-16, whose encoder writes a big-endian
        // byte order mark before the text, and copyIfByteOrderMark keeps those bytes, so the field
        // value starts with FE FF.
        byte[] orgHostInBytes = orgHostName.getBytes(Charset.forName("Unicode"));
        orgHostInBytes = copyIfByteOrderMark(orgHostInBytes);
        // The allocation has to cover every write below: a byte field costs its length plus 8, an
        // int field 12 and a long field 16. A write past the end throws before the try block is
        // reached, and any room not written stays zero.
        byte[] message = new byte[getMessageBaseSize() + 8 + getFieldHeaderSize() + INT_SIZE + getFieldHeaderSize() + dbInstanceCode.length+ getFieldHeaderSize() + orgHostInBytes.length + getFieldHeaderSize()+ INT_SIZE + getFieldHeaderSize()];
        int[] offset = new int[]{0};
        int length = message.length-getHeaderSize();

        // writeHeader consumes the first 72 bytes and leaves offset[0] at 72, where the first body
        // field begins.
        writeHeader(protocolVersion,MessageType.NotifyInstanceAvailability.getValue(),testId,length,requestGuid,languageLcid,message,offset);

        // Each write helper advances offset[0] by 8 plus the value size, so the fields land back
        // to back in call order.
        writeBytesField(FieldType.OrgHostName.getValue(),orgHostInBytes,message,offset);
        writeLongField(FieldType.OrgProcessId.getValue(),orgProcessId,message,offset);
        writeIntField(FieldType.RemoteChannelType.getValue(),remoteChannelType.getValue(),message,offset);
        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeIntField(FieldType.StatusFlag.getValue(),statusFlag,message,offset);

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            // The failure is printed to standard error before null is returned, unlike
            // encodeMobileHostIsUp, which drops it silently.
            e.printStackTrace();
            return null;
        }
        return message;
    }

    /**
     * Encodes a heartbeat carrying the period in seconds, with the message type chosen by the
     * caller. The method is not synchronized, but its message number still comes from the
     * synchronized nextMessageNumber.
     */
    public static byte[] encodeHeartBeat(byte protocolVersion,MessageType messagetype,int testId,int heartBeatPeriod,UUID requestGuid,int languageLcid)
    {
        byte[] message = new byte[getMessageBaseSize() + INT_SIZE + getFieldHeaderSize() + INT_SIZE + getFieldHeaderSize()];
        int[] offset = new int[]{0};
        int length = message.length-getHeaderSize();

        writeHeader(protocolVersion,messagetype.getValue(),testId,length,requestGuid,languageLcid,message,offset);

        // The period is written as a 4-byte little-endian int field; a period of 30 appears as 1E
        // 00 00 00 after the 8-byte field header.
        writeIntField(FieldType.HeartBeatPeriodSec.getValue(),heartBeatPeriod,message,offset);

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            // Here a validation failure is only printed; unlike the other encoders in this class
            // the array is returned anyway.
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Same as encodeMobileHostIsUp but with the MobileHostIsDown type: the raw host serialization
     * after the base, and null on a failed check.
     */
    public static synchronized byte[] encodeMobileHostIsDown(byte protocolVersion,int testId, MobileHost mobileHost,UUID requestGuid,int languageLcid)
    {
        byte[] payload = mobileHost.serialize();
        byte[] message = new byte[getMessageBaseSize() + payload.length];
        int length = message.length-getHeaderSize();
        int[] offset = new int[]{0};
        writeHeader(protocolVersion,MessageType.MobileHostIsDown.getValue(),testId,length,requestGuid,languageLcid,message,offset);
        System.arraycopy(payload,0,message,offset[0],payload.length);

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }
    /**
     * Moves offset[0] past the frame and the four header fields that writeHeader emits, so that
     * body readers such as parseHostList can start right after them. The header values are decoded
     * but not handed back, and every path that does not throw returns true.
     */
    public static boolean parseMessage(byte[] message,int[] offset)
    {
        int length = message.length;

        //Parse message header
        offset[0] = 3; //skip Magic word
        // Byte 3 is the protocol version; the magic bytes at 0 to 2 are not compared here,
        // readMessageType is the method that checks them.
        byte protocol = message[offset[0]++];

        // The + binds before &, so each byte becomes (b + 256) & 0xFF, its unsigned value: a
        // stored 0xFE reads as -2 and turns into 254.
        int b1 = message[offset[0]++] + 256 & 0xFF;
        int b2 = message[offset[0]++] + 256 & 0xFF;
        int b3 = message[offset[0]++] + 256 & 0xFF;
        int b4 = message[offset[0]++] + 256 & 0xFF;

        // Little-endian assembly of bytes 4 to 7; the bytes 05 00 00 00 give type 5.
        int messageType = b1 + (b2 << 8) + (b3 << 16)+(b4 << 24);
        MessageType messageTypeObject;

        try
        {
            // Any exception from fromValue maps the type to Unknown instead of ending the parse.
            messageTypeObject = MessageType.fromValue(messageType);
        }
        catch(Exception e)
        {
            messageTypeObject = MessageType.Unknown;
        }

        //skip message length
        b1 = message[offset[0]++];
        // Bytes 8 to 11 hold the body length; they are only stepped over so the field loop starts
        // at byte 12.
        b2 = message[offset[0]++];
        b3 = message[offset[0]++];
        b4 = message[offset[0]++];

        //parse fields
        boolean foundMessageNumber = false;
        boolean foundRequestGuid = false;
        boolean foundLanguageLcid = false;
        boolean foundTestId = false;

        // The loop stops once all four header fields have been seen, so on a header from
        // writeHeader it ends at byte 72 and leaves body fields unread; it also stops at the array
        // end.
        while (offset[0] < length && !(foundMessageNumber && foundRequestGuid && foundLanguageLcid && foundTestId))
        {
            int[] fieldLength = new int[]{0};
            // readFieldHeader takes the offset by value and does not advance it, which is why the
            // cursor is stepped 8 bytes past type and length right after; with fewer than 8 bytes
            // left it returns 0 and leaves fieldLength at 0.
            int fieldType = readFieldHeader(message,offset[0],message.length,fieldLength);
            offset[0] = offset[0] + 8;

            FieldType fieldTypeObject = FieldType.fromValue(fieldType);
            switch(fieldTypeObject)
            {
                case Unknown:
                {
                    // An Unknown field type ends the walk by moving the cursor to the array end.
                    offset[0] = length;
                    break;
                }
                // Int header fields are consumed as four bytes regardless of the declared length,
                // which writeIntField always sets to 4.
                case MessageNumber:
                {
                    //get the contents
                    b1 = message[offset[0]++];
                    b2 = message[offset[0]++];
                    b3 = message[offset[0]++];
                    b4 = message[offset[0]++];

                    foundMessageNumber = true;
                    break;
                }
                case RequestGuid:
                {
                    // The GUID value is taken as exactly GUID_SIZE bytes, matching the 0x10 length
                    // that writeGuidField stores.
                    byte[] guidBytes = new byte[GUID_SIZE];

                    //get the contents
                    System.arraycopy(message,offset[0],guidBytes,0,GUID_SIZE);
                    offset[0] += GUID_SIZE;

                    int[] guidOffset = new int[]{0};
                    // readUuid advances only its local guidOffset; the message cursor was already
                    // moved by GUID_SIZE above.
                    readUuid(guidBytes,guidBytes.length,guidOffset);
                    foundRequestGuid = true;
                    break;
                }
                case LanguageLCID:
                {
                    b1 = message[offset[0]++];
                    b2 = message[offset[0]++];
                    b3 = message[offset[0]++];
                    b4 = message[offset[0]++];

                    foundLanguageLcid = true;
                    break;
                }
                case TestId:
                {
                    b1 = message[offset[0]++];
                    b2 = message[offset[0]++];
                    b3 = message[offset[0]++];
                    b4 = message[offset[0]++];

                    foundTestId = true;
                    break;
                }
                default:
                {
                    // Body or other fields met before all four header fields have been seen are
                    // skipped by their declared length.
                    offset[0] += fieldLength[0];
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Encodes a handshake request for a host: port, host name, server address and channel type
     * fields, then the host's serialization copied raw at the end. On a failed check it prints the
     * stack trace and returns null.
     */
    public static byte[] encodeCreateHandshakeHost(byte protocolVersion,int testId,MobileHost mobileHost,String dbServer,int dbPort,UUID requestGuid,int languageLcid,RemoteChannelType connectorType)
    {
        // The host name, settings and server address are all converted before sizing because their
        // byte lengths drive the allocation.
        byte[] hostNameBytes = mobileHost.getHostName().getBytes(Charset.forName("Unicode"));
        hostNameBytes = copyIfByteOrderMark(hostNameBytes);
        byte[] mobilesettings = mobileHost.serialize();
        byte[] addressBytes = dbServer.getBytes(Charset.forName("Unicode"));
        addressBytes = copyIfByteOrderMark(addressBytes);

        // The sizes match the writes in total though not term by term: the 8 header bytes listed
        // beside mobilesettings pay for the HostName field header, because the settings are copied
        // without a header of their own.
        byte[] message = new byte[getMessageBaseSize() + INT_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + mobilesettings.length + getFieldHeaderSize()
                + addressBytes.length + getFieldHeaderSize()
                + hostNameBytes.length];


        // The string is discarded; the call dereferences requestGuid, so a null GUID fails here
        // with NullPointerException before anything is written.
        requestGuid.toString();
        int[] offset = new int[]{0};
        int length = message.length-getHeaderSize();
        writeHeader(protocolVersion,MessageType.CreateHandshakeHost.getValue(),testId,length,requestGuid,languageLcid,message,offset);
        writeIntField(FieldType.PortNumber.getValue(),dbPort,message,offset);
        writeBytesField(FieldType.HostName.getValue(),hostNameBytes,message,offset);
        writeBytesField(FieldType.IpAddress.getValue(),addressBytes,message,offset);
        writeIntField(FieldType.RemoteChannelType.getValue(),connectorType.getValue(),message,offset);
        // Copied last and without a field header, so the settings run to the end of the message.
        System.arraycopy(mobilesettings,0,message,offset[0],mobilesettings.length);

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return message;
    }

    /**
     * Encodes a handshake request from a client: port, channel type and host name fields, plus a
     * server address field only when toolServer is not null. On a failed check it prints the stack
     * trace and returns null.
     */
    public static byte[] encodeCreateHandshakeClient(byte protocolVersion,int testId,String orgHostName,
                                                     String toolServer,int toolPort,UUID requestGuid,int languageLcid,
                                                     RemoteChannelType connectorType)
    {
        byte[] hostNameBytes = orgHostName.getBytes(Charset.forName("Unicode"));
        hostNameBytes = copyIfByteOrderMark(hostNameBytes);
        // A null toolServer stays null through copyIfByteOrderMark, which hands null input
        // straight back; the size sum then adds nothing for it and its write below is skipped.
        byte[] addressBytes = toolServer == null ? null : toolServer.getBytes(Charset.forName("Unicode"));
        addressBytes = copyIfByteOrderMark(addressBytes);

        byte[] message = new byte[getMessageBaseSize() + INT_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + hostNameBytes.length + getFieldHeaderSize()
                + (addressBytes == null ? 0 : addressBytes.length + getFieldHeaderSize()) ];

        int[] offset = new int[]{0};
        int length = message.length-getHeaderSize();


        writeHeader(protocolVersion,MessageType.CreateHandshakeClient.getValue(),testId,length,requestGuid,languageLcid,message,offset);

        writeIntField(FieldType.PortNumber.getValue(),toolPort,message,offset);
        writeIntField(FieldType.RemoteChannelType.getValue(),connectorType.getValue(),message,offset);
        writeBytesField(FieldType.HostName.getValue(),hostNameBytes,message,offset);
        // The test is on toolServer rather than addressBytes, but both are null together, so the
        // allocation and the writes agree.
        if (toolServer != null)
            writeBytesField(FieldType.IpAddress.getValue(), addressBytes, message, offset);

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return message;
    }

    /**
     * Turns a hex string into bytes two digits at a time after dropping dashes, keeping text
     * order: "0a-ff" becomes {0x0A, (byte)0xFF}. For a GUID string this is text order, the reverse
     * of the byte order uuidToBytes produces.
     */
    public static byte[] hexToBytes(String guid)
    {
        guid = guid.replace("-","");
        int len = guid.length();
        // An odd number of hex digits makes charAt(i + 1) throw StringIndexOutOfBoundsException on
        // the last pass.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            // Character.digit returns -1 for a character that is not a hex digit, and that -1
            // enters the sum unchanged.
            data[i / 2] = (byte) ((Character.digit(guid.charAt(i), 16) << 4)
                    + Character.digit(guid.charAt(i+1), 16));
        }
        return data;
    }
    /**
     * Encodes a logon request with test id 0: instance code, origin host, process id, user name
     * and password fields. Returns null on a failed check.
     */
    public static byte[] encodeDoLogOn(UUID requestGuid,String orgHostName,long orgProcessId,byte[] dbInstanceCode,int cultureLcid,String userName,String password)
    {
        // Literal 1, the same value as PROTOCOL_VERSION.
        byte protocol = 1;
        MessageType messageType = MessageType.DoLogOn;

        Charset charset = Charset.forName("Unicode");
        byte[] orgHostNameBytes = orgHostName.getBytes(charset);
        orgHostNameBytes = copyIfByteOrderMark(orgHostNameBytes);

        byte[] userNameBytes = userName.getBytes(charset);
        userNameBytes = copyIfByteOrderMark(userNameBytes);
        byte[] passwordBytes = password.getBytes(charset);
        passwordBytes = copyIfByteOrderMark(passwordBytes);


        // Four byte fields and one long field, each with an 8-byte header; with a 24-byte code,
        // host "PC" (6 bytes with its mark), user "a" and password "b" (4 bytes each) the array is
        // 72 + 32 + 14 + 16 + 12 + 12 = 158 bytes.
        byte[] message = new byte[getMessageBaseSize() + dbInstanceCode.length + getFieldHeaderSize()
                + orgHostNameBytes.length + getFieldHeaderSize()
                + LONG_SIZE + getFieldHeaderSize()
                + userNameBytes.length + getFieldHeaderSize()
                + passwordBytes.length + getFieldHeaderSize()];

        int length = message.length-getHeaderSize();

        int[] offset = new int[]{0};

        // The test id is fixed at 0, and cultureLcid fills the LanguageLCID header field.
        writeHeader(protocol,messageType.getValue(),0,length,requestGuid,cultureLcid,message,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeBytesField(FieldType.OrgHostName.getValue(),orgHostNameBytes,message,offset);
        writeLongField(FieldType.OrgProcessId.getValue(),orgProcessId,message,offset);
        writeBytesField(FieldType.UserName.getValue(),userNameBytes,message,offset);
        writeBytesField(FieldType.Password.getValue(),passwordBytes,message,offset);

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Scans a received message for a 24-byte instance code, a host name and an IP address after
     * the header fields. Host names and addresses are appended to the caller's builders and the
     * code is copied into the caller's array; the result is true only when an instance code of
     * that size was found.
     */
    public static boolean parseHostList(byte[] message,StringBuilder hostNames,StringBuilder ipAddresses,byte[] dbInstanceCode)
    {
        int totalLength = message.length;
        int[] lengthOfField = new int[1];
        int[] offset = new int[1];
        int fieldType;

        boolean gotResults;
        // parseMessage returns true whenever it does not throw, so this branch runs; its effect
        // here is to leave offset[0] just past the four header fields.
        if (parseMessage(message,offset))
        {
            int currentFieldLength;

            gotResults = false;
            boolean foundHostName = false;
            boolean foundIpAddress = false;

            // Ends when the array is exhausted or all three items have been found; a HostName or
            // IpAddress seen twice before that is appended to its builder twice.
            while (offset[0] < totalLength && !(gotResults && foundHostName && foundIpAddress))
            {
                lengthOfField[0] = 0;
                // The length slot is reset first because readFieldHeader leaves it untouched on a
                // short tail, where it returns 0; the length then reads as zero.
                fieldType = readFieldHeader(message,offset[0],totalLength,lengthOfField);
                currentFieldLength = lengthOfField[0];
                // A declared length that, counted from the start of this field's header, reaches
                // past the array end makes the whole parse fail.
                if (offset[0] + currentFieldLength > totalLength)
                {
                    return false;
                }
                offset[0] += 8;

                FieldType fieldTypeObject = FieldType.fromValue(fieldType);
                switch(fieldTypeObject)
                {
                case DbInstanceCode:
                {
                    // Only a 24-byte code is taken; dbInstanceCode.length bytes are copied, so the
                    // caller's array should be at most 24 long and decides how many bytes are
                    // kept. Codes of other lengths are skipped and do not count as a result.
                    if (currentFieldLength == 24)
                    {
                        //Get the contents
                        System.arraycopy(message,offset[0],dbInstanceCode,0,dbInstanceCode.length);
                        offset[0] += currentFieldLength;
                        gotResults = true;
                    }
                    else
                    {
                        offset[0] += currentFieldLength;
                    }
                    break;
                }

                case OrgHostName:
                {
                    // readString moves the cursor past the OrgHostName field.
                    String orgHostName = readString(message,lengthOfField,offset);
                    break;
                }
                case HostName:
                {
                    //Get the contents
                    String hostName = readString(message,lengthOfField,offset);
                    // Successive host names are appended with no separator between them.
                    hostNames.append(hostName);
                    foundHostName = true;
                    break;
                }
                case IpAddress:
                {
                    //Get the contents
                    String ipAddress = readString(message,lengthOfField,offset);
                    ipAddresses.append(ipAddress);
                    foundIpAddress = true;
                    break;
                }
                default:
                    //Do nothing
                    offset[0] += currentFieldLength;
                    break;
                }
            }
            // Only the instance code decides the result; missing host names or addresses do not
            // make it false.
            return gotResults;
        }
        return false;
    }

    /**
     * Encodes a folder request: instance code, user id and token fields, then up to six optional
     * string fields, each present only when its argument is non-null and non-empty. Returns null
     * on a failed check.
     */
    public static byte[] encodeFolderRequest(MessageType messageType,byte[] dbInstanceCode,int userId,int machineToken,
            String hostIpAddress,String rootFolderName,String folderName,String desktopIni,
            UUID requestGuid,String fromDeviceId,String toDeviceId,int languageLcid)
    {
        byte[] hostIpBytes = null;
        byte[] rootFolderBytes = null;
        byte[] folderNameBytes = null;
        byte[] desktopIniBytes = null;
        byte[] fromBytes = null;
        byte[] toBytes = null;
        Charset charset = null;

        charset = Charset.forName("Unicode");

        // The same null-or-empty test decides both the size term and the write for each optional
        // field, which keeps the allocation equal to the bytes written.
        if (hostIpAddress != null && !hostIpAddress.isEmpty())
        {
            hostIpBytes = hostIpAddress.getBytes(charset);
            hostIpBytes = copyIfByteOrderMark(hostIpBytes);
        }
        if (rootFolderName != null && !rootFolderName.isEmpty())
        {
            rootFolderBytes = rootFolderName.getBytes(charset);
            rootFolderBytes = copyIfByteOrderMark(rootFolderBytes);
        }
        if (folderName != null && !folderName.isEmpty())
        {
            folderNameBytes = folderName.getBytes(charset);
            folderNameBytes = copyIfByteOrderMark(folderNameBytes);
        }
        if (desktopIni != null && !desktopIni.isEmpty())
        {
            desktopIniBytes = desktopIni.getBytes(charset);
            desktopIniBytes = copyIfByteOrderMark(desktopIniBytes);
        }
        if (fromDeviceId != null && !fromDeviceId.isEmpty())
        {
            fromBytes = fromDeviceId.getBytes(charset);
            fromBytes = copyIfByteOrderMark(fromBytes);
        }
        if (toDeviceId != null && !toDeviceId.isEmpty())
        {
            toBytes = toDeviceId.getBytes(charset);
            toBytes = copyIfByteOrderMark(toBytes);
        }

        // Each present optional field adds its bytes plus 8; folderName "Docs" encodes to 2 mark
        // bytes plus 8, so its term adds 18.
        byte[] message = new byte[getMessageBaseSize() + dbInstanceCode.length + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + (hostIpBytes == null ? 0 : hostIpBytes.length + getFieldHeaderSize())
                + (rootFolderBytes == null ? 0 : rootFolderBytes.length + getFieldHeaderSize())
                + (folderNameBytes == null ? 0 : folderNameBytes.length + getFieldHeaderSize())
                + (desktopIniBytes == null ? 0 : desktopIniBytes.length + getFieldHeaderSize())
                + (fromBytes == null ? 0 : fromBytes.length + getFieldHeaderSize())
                + (toBytes == null ? 0 : toBytes.length + getFieldHeaderSize())
                ];

        int[] offset = new int[]{0};
        int length = message.length-getHeaderSize();
        // The header uses PROTOCOL_VERSION and test id 0, while messageType comes from the caller,
        // so one builder serves several request types.
        writeHeader(PROTOCOL_VERSION,messageType.getValue(),0,length, requestGuid,languageLcid,message,offset);
        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeIntField(FieldType.UserId.getValue(),userId,message,offset);
        writeIntField(FieldType.Token.getValue(),machineToken,message,offset);

        if (hostIpBytes != null)
        {
            // The host IP string goes out under the HostName field type.
            writeBytesField(FieldType.HostName.getValue(), hostIpBytes, message, offset);
        }
        if (rootFolderBytes != null)
        {
            writeBytesField(FieldType.RootFolderName.getValue(), rootFolderBytes, message, offset);
        }
        if (folderNameBytes != null)
        {
            writeBytesField(FieldType.FolderName.getValue(), folderNameBytes, message, offset);
        }
        if (desktopIniBytes != null)
        {
            writeBytesField(FieldType.DesktopIni.getValue(), desktopIniBytes, message, offset);
        }
        if (fromBytes != null)
        {
            writeBytesField(FieldType.FromDeviceID.getValue(), fromBytes, message, offset);
        }
        if (toBytes != null)
        {
            writeBytesField(FieldType.ToDeviceID.getValue(), toBytes, message, offset);
        }

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Encodes a file write request: instance code, user id and overwrite fields, then optional
     * title, path, device id and file content fields. Null or empty strings and a null fileBytes
     * leave their fields out; returns null on a failed check.
     */
    public static byte[] encodeFileWrite(MessageType messageType,byte[] dbInstanceCode, int userId, String title,
                                         String filePath, int overwrite, byte[] fileBytes,
                                         UUID requestGuid, String fromToken, String toToken,int languageLcid)
    {
        byte[] hostBytes = null;
        byte[] filePathBytes = null;

        byte[] fromBytes = null;
        byte[] toBytes = null;

        Charset charset = null;

        charset = Charset.forName("Unicode");
        if (title != null && !title.isEmpty())
        {
            hostBytes = title.getBytes(charset);
            hostBytes = copyIfByteOrderMark(hostBytes);
        }

        if (filePath != null && !filePath.isEmpty())
        {
            filePathBytes = filePath.getBytes(charset);
            filePathBytes = copyIfByteOrderMark(filePathBytes);
        }

        if (fromToken != null && !fromToken.isEmpty())
        {
            fromBytes = fromToken.getBytes(charset);
            fromBytes = copyIfByteOrderMark(fromBytes);
        }
        if (toToken != null && !toToken.isEmpty())
        {
            toBytes = toToken.getBytes(charset);
            toBytes = copyIfByteOrderMark(toBytes);
        }

        // Starts from the three fixed fields and grows by each present optional field; with a
        // 24-byte code the fixed part is 72 + 32 + 12 + 12 = 128 bytes.
        int totalLength = getMessageBaseSize() + dbInstanceCode.length + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize();
        if (hostBytes != null)
        {
            totalLength += hostBytes.length + getFieldHeaderSize();
        }
        if (filePathBytes != null)
        {
            totalLength += filePathBytes.length + getFieldHeaderSize();
        }
        if (fromBytes != null)
        {
            totalLength += fromBytes.length + getFieldHeaderSize();
        }
        if (toBytes != null)
        {
            totalLength += toBytes.length + getFieldHeaderSize();
        }
        if (fileBytes != null)
        {
            totalLength += fileBytes.length + getFieldHeaderSize();
        }

        byte[] message = new byte[totalLength];

        int[] offset = new int[]{0};
        int length = message.length-getHeaderSize();

        writeHeader(PROTOCOL_VERSION,messageType.getValue(),0,length,requestGuid,languageLcid,message,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeIntField(FieldType.UserId.getValue(),userId,message,offset);
        // overwrite travels as a plain 4-byte int field rather than a 1-byte flag.
        writeIntField(FieldType.OverWrite.getValue(),overwrite,message,offset);

        if (hostBytes != null)
        {
            // The title is written under the HostName field type.
            writeBytesField(FieldType.HostName.getValue(), hostBytes, message, offset);
        }

        if (filePathBytes != null)
        {
            writeBytesField(FieldType.Path.getValue(), filePathBytes, message, offset);
        }

        if (fromBytes != null)
        {
            writeBytesField(FieldType.FromDeviceID.getValue(), fromBytes, message, offset);
        }
        if (toBytes != null)
        {
            writeBytesField(FieldType.ToDeviceID.getValue(), toBytes, message, offset);
        }
        if (fileBytes != null)
        {
            // File content is copied unchanged as the last field, with its byte count in the field
            // header.
            writeBytesField(FieldType.FileData.getValue(), fileBytes, message, offset);
        }

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Encodes one chunk of a transfer identified by transferGuid: instance code, user id and GUID
     * fields, optional source and target host and path fields, four long fields for file length,
     * chunk length, chunk count and chunk index, then optional device ids and the chunk bytes.
     * Returns null on a failed check.
     */
    public static byte[] encodeChunkTransfer(MessageType messageType,byte[] dbInstanceCode, int userId, UUID transferGuid,
                                             String srcComputer, String srcPath, String trgComputer, String trgPath,
                                             long fileLength, long chunkLength, long numberOfChunks, long chunkNumber,
                                             byte[] chunkBytes, UUID requestGuid, String fromToken, String toToken,
                                             int languageLcid)
    {
        byte[] srcComputerBytes = null;
        byte[] srcPathBytes = null;
        byte[] trgComputerBytes = null;
        byte[] trgPathBytes = null;
        byte[] fromBytes = null;
        byte[] toBytes = null;
        Charset charset = null;

        charset = Charset.forName("Unicode");
        if (srcComputer != null && !srcComputer.isEmpty())
        {
            srcComputerBytes = srcComputer.getBytes(charset);
            srcComputerBytes = copyIfByteOrderMark(srcComputerBytes);
        }

        if (srcPath != null && !srcPath.isEmpty())
        {
            srcPathBytes = srcPath.getBytes(charset);
            srcPathBytes = copyIfByteOrderMark(srcPathBytes);
        }

        if (trgComputer != null && !trgComputer.isEmpty())
        {
            trgComputerBytes = trgComputer.getBytes(charset);
            trgComputerBytes = copyIfByteOrderMark(trgComputerBytes);
        }

        if (trgPath != null && !trgPath.isEmpty())
        {
            trgPathBytes = trgPath.getBytes(charset);
            trgPathBytes = copyIfByteOrderMark(trgPathBytes);
        }

        if (fromToken != null && !fromToken.isEmpty())
        {
            fromBytes = fromToken.getBytes(charset);
            fromBytes = copyIfByteOrderMark(fromBytes);
        }
        if (toToken != null && !toToken.isEmpty())
        {
            toBytes = toToken.getBytes(charset);
            toBytes = copyIfByteOrderMark(toBytes);
        }

        // With a 24-byte code, no optional strings and a 1000-byte chunk the total is 72 + 32 + 12
        // + 24 + 64 + 1008 = 1212 bytes, and the header stores a body length of 1200.
        int totalLength = getMessageBaseSize() + dbInstanceCode.length + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + GUID_SIZE + getFieldHeaderSize();

        if (srcComputerBytes != null)
        {
            totalLength += srcComputerBytes.length + getFieldHeaderSize();
        }
        if (srcPathBytes != null)
        {
            totalLength += srcPathBytes.length + getFieldHeaderSize();
        }
        if (trgComputerBytes != null)
        {
            totalLength += trgComputerBytes.length + getFieldHeaderSize();
        }
        if (trgPathBytes != null)
        {
            totalLength += trgPathBytes.length + getFieldHeaderSize();
        }
        // The four long fields are always present, 16 bytes each with their headers, 64 in all.
        totalLength += LONG_SIZE + getFieldHeaderSize();
        totalLength += LONG_SIZE + getFieldHeaderSize();
        totalLength += LONG_SIZE + getFieldHeaderSize();
        totalLength += LONG_SIZE + getFieldHeaderSize();
        if (fromBytes != null)
        {
            totalLength += fromBytes.length + getFieldHeaderSize();
        }
        if (toBytes != null)
        {
            totalLength += toBytes.length + getFieldHeaderSize();
        }
        if (chunkBytes != null)
        {
            totalLength += chunkBytes.length + getFieldHeaderSize();
        }

        byte[] message = new byte[totalLength];
        int[] offset = new int[]{0};
        int length = message.length-getHeaderSize();

        writeHeader(PROTOCOL_VERSION,messageType.getValue(),0,length,requestGuid,languageLcid,message,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeIntField(FieldType.UserId.getValue(),userId,message,offset);
        // transferGuid goes in as a GroupGuid field: 8 header bytes plus 16 value bytes in
        // uuidToBytes order.
        writeGuidField(FieldType.GroupGuid.getValue(),transferGuid,message,offset);

        if (srcComputerBytes != null)
        {
            writeBytesField(FieldType.SrcHostName.getValue(),srcComputerBytes ,message,offset);
        }

        if (srcPathBytes != null)
        {
            writeBytesField(FieldType.SrcPath.getValue(),srcPathBytes,message,offset);
        }

        if (trgComputerBytes != null)
        {
            writeBytesField(FieldType.TrgHostName.getValue(),trgComputerBytes ,message,offset);
        }
        if (trgPathBytes != null)
        {
            writeBytesField(FieldType.TrgPath.getValue(),trgPathBytes,message,offset);
        }
        // Longs are written little-endian with a declared length of 8; a chunk index of 3 becomes
        // 03 followed by seven zero bytes.
        writeLongField(FieldType.FileLength.getValue(),fileLength,message,offset);
        writeLongField(FieldType.ChunkLength.getValue(),chunkLength,message,offset);
        writeLongField(FieldType.ChunkCount.getValue(),numberOfChunks,message,offset);
        writeLongField(FieldType.ChunkIndex.getValue(),chunkNumber,message,offset);

        if (fromBytes != null)
        {
            writeBytesField(FieldType.FromDeviceID.getValue(),fromBytes,message,offset);
        }
        if (toBytes != null)
        {
            writeBytesField(FieldType.ToDeviceID.getValue(),toBytes,message,offset);
        }
        if (chunkBytes != null)
        {
            writeBytesField(FieldType.ChunkData.getValue(),chunkBytes,message,offset);
        }

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Same layout as encodeChunkTransfer without the GroupGuid field: instance code and user id,
     * optional source and target fields, the four chunk longs, optional device ids and the chunk
     * bytes. Returns null on a failed check.
     */
    public static byte[] encodeChunkData(MessageType messageType, byte[] dbInstanceCode, int userId,
                                         String srcComputer, String srcPath, String trgComputer,  String trgPath,
                                         long fileLength, long chunkLength, long numberOfChunks, long chunkNumber,
                                         byte[] chunkBytes, UUID requestGuid, String  fromToken, String toToken,
                                         int languageLcid)
    {
        byte[] srcComputerBytes = null;
        byte[] srcPathBytes = null;
        byte[] trgComputerBytes = null;
        byte[] trgPathBytes = null;
        byte[] fromBytes = null;
        byte[] toBytes = null;
        Charset charset = null;

        charset = Charset.forName("Unicode");
        if (srcComputer != null && !srcComputer.isEmpty())
        {
            srcComputerBytes = srcComputer.getBytes(charset);
            srcComputerBytes = copyIfByteOrderMark(srcComputerBytes);
        }

        if (srcPath != null && !srcPath.isEmpty())
        {
            srcPathBytes = srcPath.getBytes(charset);
            srcPathBytes = copyIfByteOrderMark(srcPathBytes);
        }

        if (trgComputer != null && !trgComputer.isEmpty())
        {
            trgComputerBytes = trgComputer.getBytes(charset);
            trgComputerBytes = copyIfByteOrderMark(trgComputerBytes);
        }

        if (trgPath != null && !trgPath.isEmpty())
        {
            trgPathBytes = trgPath.getBytes(charset);
            trgPathBytes = copyIfByteOrderMark(trgPathBytes);
        }

        if (fromToken != null && !fromToken.isEmpty())
        {
            fromBytes = fromToken.getBytes(charset);
            fromBytes = copyIfByteOrderMark(fromBytes);
        }
        if (toToken != null && !toToken.isEmpty())
        {
            toBytes = toToken.getBytes(charset);
            toBytes = copyIfByteOrderMark(toBytes);
        }

        // The fixed part is the base, the instance code field and the user id field; with a
        // 24-byte code that is 72 + 32 + 12 = 116 bytes before the optional and long fields.
        int totalLength = getMessageBaseSize() + dbInstanceCode.length + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize();

        if (srcComputerBytes != null)
        {
            totalLength += srcComputerBytes.length + getFieldHeaderSize();
        }
        if (srcPathBytes != null)
        {
            totalLength += srcPathBytes.length + getFieldHeaderSize();
        }
        if (trgComputerBytes != null)
        {
            totalLength += trgComputerBytes.length + getFieldHeaderSize();
        }
        if (trgPathBytes != null)
        {
            totalLength += trgPathBytes.length + getFieldHeaderSize();
        }
        totalLength += LONG_SIZE + getFieldHeaderSize();
        totalLength += LONG_SIZE + getFieldHeaderSize();
        totalLength += LONG_SIZE + getFieldHeaderSize();
        totalLength += LONG_SIZE + getFieldHeaderSize();
        if (fromBytes != null)
        {
            totalLength += fromBytes.length + getFieldHeaderSize();
        }
        if (toBytes != null)
        {
            totalLength += toBytes.length + getFieldHeaderSize();
        }
        if (chunkBytes != null)
        {
            totalLength += chunkBytes.length + getFieldHeaderSize();
        }

        byte[] message = new byte[totalLength];
        int[] offset = new int[]{0};
        int length = message.length-getHeaderSize();

        writeHeader(PROTOCOL_VERSION,messageType.getValue(),0,length,requestGuid,languageLcid,message,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeIntField(FieldType.UserId.getValue(),userId,message,offset);

        if (srcComputerBytes != null)
        {
            writeBytesField(FieldType.SrcHostName.getValue(),srcComputerBytes ,message,offset);
        }

        if (srcPathBytes != null)
        {
            writeBytesField(FieldType.SrcPath.getValue(),srcPathBytes,message,offset);
        }

        if (trgComputerBytes != null)
        {
            writeBytesField(FieldType.TrgHostName.getValue(),trgComputerBytes ,message,offset);
        }
        if (trgPathBytes != null)
        {
            writeBytesField(FieldType.TrgPath.getValue(),trgPathBytes,message,offset);
        }
        writeLongField(FieldType.FileLength.getValue(),fileLength,message,offset);
        writeLongField(FieldType.ChunkLength.getValue(),chunkLength,message,offset);
        writeLongField(FieldType.ChunkCount.getValue(),numberOfChunks,message,offset);
        writeLongField(FieldType.ChunkIndex.getValue(),chunkNumber,message,offset);

        if (fromBytes != null)
        {
            writeBytesField(FieldType.FromDeviceID.getValue(),fromBytes,message,offset);
        }
        if (toBytes != null)
        {
            writeBytesField(FieldType.ToDeviceID.getValue(),toBytes,message,offset);
        }
        if (chunkBytes != null)
        {
            writeBytesField(FieldType.ChunkData.getValue(),chunkBytes,message,offset);
        }

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Encodes a chunk like encodeChunkData with two more long fields, the chunk's start offset and
     * a CRC32 value, placed after the chunk index. Returns null on a failed check.
     */
    public static byte[] encodeChunkWithCrc(MessageType messageType, byte[] dbInstanceCode, int userId,
                                            String srcComputer, String srcPath, String trgComputer,
                                            String trgPath, long fileLength, long chunkLength, long numberOfChunks,
                                            long chunkNumber, long chunkStartOffset, long crcValue, byte[] chunkBytes,
                                            UUID requestGuid, String  fromToken, String toToken,int languageLcid)
    {
        byte[] srcComputerBytes = null;
        byte[] srcPathBytes = null;
        byte[] trgComputerBytes = null;
        byte[] trgPathBytes = null;
        byte[] fromBytes = null;
        byte[] toBytes = null;
        Charset charset = null;

        charset = Charset.forName("Unicode");
        if (srcComputer != null && !srcComputer.isEmpty())
        {
            srcComputerBytes = srcComputer.getBytes(charset);
            srcComputerBytes = copyIfByteOrderMark(srcComputerBytes);
        }

        if (srcPath != null && !srcPath.isEmpty())
        {
            srcPathBytes = srcPath.getBytes(charset);
            srcPathBytes = copyIfByteOrderMark(srcPathBytes);
        }

        if (trgComputer != null && !trgComputer.isEmpty())
        {
            trgComputerBytes = trgComputer.getBytes(charset);
            trgComputerBytes = copyIfByteOrderMark(trgComputerBytes);
        }

        if (trgPath != null && !trgPath.isEmpty())
        {
            trgPathBytes = trgPath.getBytes(charset);
            trgPathBytes = copyIfByteOrderMark(trgPathBytes);
        }

        if (fromToken != null && !fromToken.isEmpty())
        {
            fromBytes = fromToken.getBytes(charset);
            fromBytes = copyIfByteOrderMark(fromBytes);

        }
        if (toToken != null && !toToken.isEmpty())
        {
            toBytes = toToken.getBytes(charset);
            toBytes = copyIfByteOrderMark(toBytes);
        }

        int totalLength = getMessageBaseSize() + dbInstanceCode.length + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize();

        if (srcComputerBytes != null)
        {
            totalLength += srcComputerBytes.length + getFieldHeaderSize();
        }
        if (srcPathBytes != null)
        {
            totalLength += srcPathBytes.length + getFieldHeaderSize();
        }
        if (trgComputerBytes != null)
        {
            totalLength += trgComputerBytes.length + getFieldHeaderSize();
        }
        if (trgPathBytes != null)
        {
            totalLength += trgPathBytes.length + getFieldHeaderSize();
        }
        // Six long fields always follow the optional strings, 96 bytes including their headers.
        totalLength += LONG_SIZE + getFieldHeaderSize();
        totalLength += LONG_SIZE + getFieldHeaderSize();
        totalLength += LONG_SIZE + getFieldHeaderSize();
        totalLength += LONG_SIZE + getFieldHeaderSize();
        totalLength += LONG_SIZE + getFieldHeaderSize();
        totalLength += LONG_SIZE + getFieldHeaderSize();
        if (fromBytes != null)
        {
            totalLength += fromBytes.length + getFieldHeaderSize();
        }
        if (toBytes != null)
        {
            totalLength += toBytes.length + getFieldHeaderSize();
        }
        if (chunkBytes != null)
        {
            totalLength += chunkBytes.length + getFieldHeaderSize();
        }

        byte[] message = new byte[totalLength];
        int[] offset = new int[]{0};
        int length = message.length-getHeaderSize();

        writeHeader(PROTOCOL_VERSION,messageType.getValue(),0,length,requestGuid,languageLcid,message,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeIntField(FieldType.UserId.getValue(),userId,message,offset);

        if (srcComputerBytes != null)
        {
            writeBytesField(FieldType.SrcHostName.getValue(),srcComputerBytes ,message,offset);
        }

        if (srcPathBytes != null)
        {
            writeBytesField(FieldType.SrcPath.getValue(),srcPathBytes,message,offset);
        }

        if (trgComputerBytes != null)
        {
            writeBytesField(FieldType.TrgHostName.getValue(),trgComputerBytes ,message,offset);
        }
        if (trgPathBytes != null)
        {
            writeBytesField(FieldType.TrgPath.getValue(),trgPathBytes,message,offset);
        }
        writeLongField(FieldType.FileLength.getValue(),fileLength,message,offset);
        writeLongField(FieldType.ChunkLength.getValue(),chunkLength,message,offset);
        writeLongField(FieldType.ChunkCount.getValue(),numberOfChunks,message,offset);
        writeLongField(FieldType.ChunkIndex.getValue(),chunkNumber,message,offset);
        writeLongField(FieldType.ChunkOffset.getValue(),chunkStartOffset,message,offset);
        // crcValue is written as a full 8-byte little-endian field, so a CRC32 held in the low 32
        // bits is followed by the long's upper four bytes.
        writeLongField(FieldType.CRC32.getValue(),crcValue,message,offset);

        if (fromBytes != null)
        {
            writeBytesField(FieldType.FromDeviceID.getValue(),fromBytes,message,offset);
        }
        if (toBytes != null)
        {
            writeBytesField(FieldType.ToDeviceID.getValue(),toBytes,message,offset);
        }
        if (chunkBytes != null)
        {
            writeBytesField(FieldType.ChunkData.getValue(),chunkBytes,message,offset);
        }

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Encodes a page image upload: instance code, user id and token fields, optional host, root
     * folder, file name, user name and password strings, fixed fields for instructions, size,
     * resolution and timestamp, then optional frame info, device ids and file bytes. Returns null
     * on a failed check.
     */
    public static byte[] encodePageImage(MessageType messageType, byte[] dbInstanceCode, int userId, String userName, String password, int token,
                                         String hostName, String rootFolderName, String fileName, long instructionsFlag, long fileTimeStamp, int width, int height,
                                         int dpiX, int dpiY, CameraFrame fileInfoObject, byte[] fileBytes, UUID requestGuid, String fromDeviceId, String toDeviceId, int languageLcid)
    {
        byte[] hostNameBytes = null;
        byte[] rootFolderBytes = null;
        byte[] fileNameBytes = null;
        byte[] userNameBytes = null;
        byte[] passwordBytes = null;
        byte[] fileInfoBytes = null;

        byte[] fromBytes = null;
        byte[] toBytes = null;

        Charset charset = null;

        charset = Charset.forName("Unicode");
        if (hostName != null && !hostName.isEmpty())
        {
            hostNameBytes = hostName.getBytes(charset);
            hostNameBytes = copyIfByteOrderMark(hostNameBytes);
        }

        if (rootFolderName != null && !rootFolderName.isEmpty())
        {
            rootFolderBytes = rootFolderName.getBytes(charset);
            rootFolderBytes = copyIfByteOrderMark(rootFolderBytes);
        }

        if (fileName != null && !fileName.isEmpty())
        {
            fileNameBytes = fileName.getBytes(charset);
            fileNameBytes = copyIfByteOrderMark(fileNameBytes);
        }

        if (userName != null && !userName.isEmpty())
        {
            userNameBytes = userName.getBytes(charset);
            userNameBytes = copyIfByteOrderMark(userNameBytes);
        }

        if (password != null && !password.isEmpty())
        {
            passwordBytes = password.getBytes(charset);
            passwordBytes = copyIfByteOrderMark(passwordBytes);
        }

        // Frame info is the frame object's pixel bytes; a null frame object, or a null result from
        // it, leaves FileInfoData out.
        if (fileInfoObject != null)
        {
            fileInfoBytes = fileInfoObject.getPixels();
        }

        if (fromDeviceId != null && !fromDeviceId.isEmpty())
        {
            fromBytes = fromDeviceId.getBytes(charset);
            fromBytes = copyIfByteOrderMark(fromBytes);
        }
        if (toDeviceId != null && !toDeviceId.isEmpty())
        {
            toBytes = toDeviceId.getBytes(charset);
            toBytes = copyIfByteOrderMark(toBytes);
        }

        // The fixed part counts the instance code, user id and token fields; the remaining fixed
        // numeric fields are added further down.
        int totalLength = getMessageBaseSize() + dbInstanceCode.length + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize();

        if (hostNameBytes != null)
        {
            totalLength += hostNameBytes.length + getFieldHeaderSize();
        }
        if (rootFolderBytes != null)
        {
            totalLength += rootFolderBytes.length + getFieldHeaderSize();
        }
        if (fileNameBytes != null)
        {
            totalLength += fileNameBytes.length + getFieldHeaderSize();
        }
        if (userNameBytes != null)
        {
            totalLength += userNameBytes.length + getFieldHeaderSize();
        }
        if (passwordBytes != null)
        {
            totalLength += passwordBytes.length + getFieldHeaderSize();
        }
        // One long, four ints and a second long are always written, 16 + 48 + 16 = 80 bytes with
        // headers.
        totalLength += LONG_SIZE + getFieldHeaderSize();
        totalLength += INT_SIZE + getFieldHeaderSize();
        totalLength += INT_SIZE + getFieldHeaderSize();
        totalLength += INT_SIZE + getFieldHeaderSize();
        totalLength += INT_SIZE + getFieldHeaderSize();
        totalLength += LONG_SIZE + getFieldHeaderSize();
        if (fileInfoBytes != null)
        {
            totalLength += fileInfoBytes.length + getFieldHeaderSize();
        }
        if (fromBytes != null)
        {
            totalLength += fromBytes.length + getFieldHeaderSize();
        }
        if (toBytes != null)
        {
            totalLength += toBytes.length + getFieldHeaderSize();
        }
        if (fileBytes != null)
        {
            totalLength += fileBytes.length + getFieldHeaderSize();
        }

        byte[] message = new byte[totalLength];
        int[] offset = new int[]{0};
        int length = message.length-getHeaderSize();

        writeHeader(PROTOCOL_VERSION,messageType.getValue(),0,length,requestGuid,languageLcid,message,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeIntField(FieldType.UserId.getValue(),userId,message,offset);
        writeIntField(FieldType.Token.getValue(),token,message,offset);

        if (hostNameBytes != null)
        {
            writeBytesField(FieldType.HostName.getValue(),hostNameBytes,message,offset);
        }
        if (rootFolderBytes != null)
        {
            writeBytesField(FieldType.RootFolderName.getValue(),rootFolderBytes ,message,offset);
        }
        if (fileNameBytes != null)
        {
            writeBytesField(FieldType.FileName.getValue(),fileNameBytes,message,offset);
        }
        if (userNameBytes != null)
        {
            writeBytesField(FieldType.UserName.getValue(),userNameBytes ,message,offset);
        }
        if (passwordBytes != null)
        {
            writeBytesField(FieldType.Password.getValue(),passwordBytes,message,offset);
        }
        // The instructions mask is written whole as a 64-bit little-endian field.
        writeLongField(FieldType.InstructionsFlag.getValue(),instructionsFlag,message,offset);
        writeIntField(FieldType.Width.getValue(),width,message,offset);
        writeIntField(FieldType.Height.getValue(),height,message,offset);
        writeIntField(FieldType.DpiX.getValue(),dpiX,message,offset);
        writeIntField(FieldType.DpiY.getValue(),dpiY,message,offset);
        writeLongField(FieldType.FileYyyyMmDdHhMmSs.getValue(),fileTimeStamp,message,offset);

        if (fileInfoBytes != null)
        {
            writeBytesField(FieldType.FileInfoData.getValue(),fileInfoBytes,message,offset);
        }

        if (fromBytes != null)
        {
            writeBytesField(FieldType.FromDeviceID.getValue(),fromBytes,message,offset);
        }
        if (toBytes != null)
        {
            writeBytesField(FieldType.ToDeviceID.getValue(),toBytes,message,offset);
        }
        if (fileBytes != null)
        {
            writeBytesField(FieldType.FileData.getValue(),fileBytes,message,offset);
        }

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Encodes a request for one stored file: instance code, user id, partition GUID, file GUID and
     * file number fields, plus a FileData field when fileBytes is given. Returns null on a failed
     * check.
     */
    public static byte[] encodeGetFileFromPartition(String orgHostName,String replyAddress,String rootFolderName,
                                                    UUID requestGuid,int languageLcid,long orgProcessId,byte[] dbInstanceCode,
                                                    int userId,UUID partitionGuid, UUID fileGuid,long fileNumber,byte[] fileBytes)
    {
        // The instance code is budgeted as a fixed 24 bytes, the same size parseHostList accepts
        // for a DbInstanceCode field.
        int totalLength = getMessageBaseSize() + 24 + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + GUID_SIZE + getFieldHeaderSize()
                + GUID_SIZE + getFieldHeaderSize()
                + LONG_SIZE + getFieldHeaderSize()
                + (fileBytes == null ? 0 : fileBytes.length + getFieldHeaderSize());

        byte[] message = new byte[totalLength];
        int length = message.length-getHeaderSize();
        int[] offset = new int[]{0};

        writeHeader(PROTOCOL_VERSION,MessageType.GetFileFromPartition.getValue(),0,length,requestGuid,languageLcid,message,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeIntField(FieldType.UserId.getValue(),userId,message,offset);
        // Both GUIDs go out through writeGuidField as 24-byte fields.
        writeGuidField(FieldType.FilePartitionGuid.getValue(),partitionGuid,message,offset);
        writeGuidField(FieldType.FileGuid.getValue(),fileGuid,message,offset);
        writeLongField(FieldType.FileNumber.getValue(),fileNumber,message,offset);

        if (fileBytes != null)
        {
            writeBytesField(FieldType.FileData.getValue(),fileBytes,message,offset);
        }

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Encodes a content search: connection, identity and credential fields, paging and format
     * settings, then each condition's payload copied raw at the end. Exceptions from buildPayload
     * or the getters propagate because only validateMessage is guarded, and its failure returns
     * null.
     */
    public static byte[] encodeFindContent(String orgHostName, String replyAddr, String targetIp, UUID requestGuid, int languageLcid, long orgProcessId, DbInstance dataServer, UserSettings userSettings, List<CategoryReader> conditionList,int resultsFormat) throws Exception
    {
        byte[] message;
        ArrayList<byte[]> conditions = new ArrayList<byte[]>();
        int totalConditionLength = 0;

        // Conditions are built first so their combined length is known when the array is sized; an
        // empty list adds nothing.
        for(int index = 0; index < conditionList.size(); index++)
        {
            byte[] msg = conditionList.get(index).buildPayload();
            conditions.add(msg);
            totalConditionLength += msg.length;
        }

        byte[] dbInstanceCode = dataServer.getInstanceCode();

        Charset charset = Charset.forName("Unicode");
        // replyAddr fills the HostName field and targetIp the IpAddress field.
        byte[] hostNameBytes = replyAddr.getBytes(charset);
        hostNameBytes = copyIfByteOrderMark(hostNameBytes);

        byte[] replyAddressBytes = targetIp.getBytes(charset);
        replyAddressBytes = copyIfByteOrderMark(replyAddressBytes);

        byte[] orgHostNameBytes = orgHostName.getBytes(charset);
        orgHostNameBytes = copyIfByteOrderMark(orgHostNameBytes);

        byte[] userNameBytes = userSettings.getUserName().getBytes(charset);
        userNameBytes = copyIfByteOrderMark(userNameBytes);

        byte[] passwordBytes = userSettings.getPassword().getBytes(charset);
        passwordBytes  = copyIfByteOrderMark(passwordBytes);

        byte[] connectionStringBytes = dataServer.getConnectionString(SqlConnectionProtocol.Tcp).getBytes(charset);
        connectionStringBytes = copyIfByteOrderMark(connectionStringBytes);

        byte[] delimiterBytes = userSettings.getDelimiter().getBytes(charset);
        delimiterBytes = copyIfByteOrderMark(delimiterBytes);


        // Eight byte fields, one long and three int fields, each with an 8-byte header, plus the
        // raw condition bytes.
        int messageLength = getMessageBaseSize()
                + dbInstanceCode.length + getFieldHeaderSize()
                + hostNameBytes.length + getFieldHeaderSize()
                + replyAddressBytes.length + getFieldHeaderSize()
                + orgHostNameBytes.length + getFieldHeaderSize()
                + LONG_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + userNameBytes.length + getFieldHeaderSize()
                + passwordBytes.length + getFieldHeaderSize()
                + connectionStringBytes.length + getFieldHeaderSize()
                + delimiterBytes.length + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + totalConditionLength;

        message = new byte[messageLength];

        int length = message.length-getHeaderSize();
        int[] offset = new int[]{0};

        writeHeader(PROTOCOL_VERSION,MessageType.FindContent.getValue(),0,length,requestGuid,languageLcid,message,offset);
        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeBytesField(FieldType.HostName.getValue(),hostNameBytes,message,offset);
        writeBytesField(FieldType.IpAddress.getValue(),replyAddressBytes,message,offset);
        writeBytesField(FieldType.OrgHostName.getValue(),orgHostNameBytes,message,offset);
        writeLongField(FieldType.OrgProcessId.getValue(),orgProcessId,message,offset);
        writeIntField(FieldType.UserId.getValue(),userSettings.getUserId(),message,offset);
        writeBytesField(FieldType.UserName.getValue(),userNameBytes,message,offset);
        writeBytesField(FieldType.Password.getValue(),passwordBytes,message,offset);
        writeBytesField(FieldType.ConnectionString.getValue(),connectionStringBytes,message,offset);
        writeBytesField(FieldType.Delimiter.getValue(),delimiterBytes,message,offset);
        // Results per page are fixed at 1000; only the format comes from the caller.
        writeIntField(FieldType.ResultsOnPage.getValue(),1000,message,offset);
        writeIntField(FieldType.ResultsFormat.getValue(),resultsFormat,message,offset);

        //Append the condition payloads
        for (int index = 0; index < conditions.size(); ++index)
        {
            // Conditions are copied back to back in list order with nothing between them.
            byte[] tempMessage = conditions.get(index);
            System.arraycopy(tempMessage, 0, message, offset[0], tempMessage.length);
            offset[0] += tempMessage.length;
        }

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Encodes a save request for classified content: connection, identity and credential fields,
     * grouping and privacy settings, file and frame counts, print options, then the classification
     * payloads and the file header payloads copied raw. Image groups decide which file headers are
     * sent and what the counts are. Exceptions from the builders propagate; a failed validation
     * returns null.
     */
    public static byte[] encodeSaveClassifyContent(String orgHostName,String replyAddr, String targetIp,UUID requestGuid,
                                                   int languageLcid,long orgProcessId,DbInstance dataServer,UserSettings userSettings,
                                                   PrivacyType privacyType,int visibleToGroup, int inputGroup, ArrayList<CategoryReader> classifications,
                                                   ArrayList<ImageItem> imageGroups,boolean doPrint,String printerName,boolean convertToPdf)
	throws Exception
    {
        byte[] message = null;

        ArrayList<byte[]> payloads = new ArrayList<>();
        byte[] classificationBytes = null;

        int totalPayloadLength = 0;
        int numberOfFiles = 0;
        int totalFrames = 0;

        // Classification payloads go first in the list and therefore precede the file headers in
        // the message.
        for(int index = 0; index < classifications.size(); index++)
        {
            CategoryReader classification = classifications.get(index);
            classificationBytes = classification.buildPayload();
            payloads.add(classificationBytes);
            totalPayloadLength += classificationBytes.length;
        }

        if (imageGroups != null)
        {
            // docId counts existing images in list order; it only advances for images whose tag is
            // not new.
            int docId = 0;
            // once a document id changed, every following file header is resent
            boolean fileIdChanged = false;
            for(int index = 0; index < imageGroups.size(); index++)
            {
                ImageItem imageGroup = imageGroups.get(index);
                // The view's tag must be an ImageGroupTag; anything else throws
                // ClassCastException, which propagates since only validation is caught.
                ImageGroupTag tag = (ImageGroupTag)imageGroup.getView().getTag();
                // A fresh record per image, filled from its path, its text as the frame-angle CSV
                // and the tag's GUIDs and file number.
                SessionState fi = new FileRecord2(imageGroup.getPath());
                fi.setFramesAnglesCsv(imageGroup.getText());
                fi.setFileGuid(tag.getFileGuid());
                fi.setPartitionGuid(tag.getPartitionGuid());
                fi.setFileNumber(tag.getFileNumber());

                // A new image, or an existing one whose order number differs from its position
                // among existing images, sets fileIdChanged, and the flag never resets. For order
                // numbers 1, 3, 4: 1 matches docId 1, 3 differs from 2 and becomes 2, and 4
                // differs from 3 and becomes 3, its header being resent anyway because of the
                // flag.
                if (tag.isNew())
                {
                    fi.setImageId(0);
                    fileIdChanged = true;
                }
                else if (fi.getFileOrderNumber() != ++docId)
                {
                    fi.setFileOrderNumber(docId);
                    fileIdChanged = true;
                }

                // The image id is then taken from the tag in both branches.
                fi.setImageId(tag.getImageId());

                // finish() is called on every record from the first change on.
                if (fileIdChanged)
                    fi.finish();

                // Deleted files may still send a header below but are not counted in FileCount or
                // FrameCount.
                if (!fi.isDeleteFile())
                {
                    ++numberOfFiles;
                    totalFrames += fi.getFrameCount();
                }

                // A header is sent for images without a positive id, with a changed tag, marked
                // for deletion, or at or after the first new or renumbered image; images matching
                // none of these are left out.
                if (fi.getImageId() <= 0 || tag.hasChanged() || fi.isDeleteFile() || fileIdChanged)
                {
                    byte[] fileHeaderBytes = fi.getPayload();
                    payloads.add(fileHeaderBytes);
                    totalPayloadLength += fileHeaderBytes.length;
                }
            }
        }

        byte[] dbInstanceCode = dataServer.getInstanceCode();

        byte[] hostNameBytes = null;
        byte[] ipAddressBytes = null;
        byte[] connectionStringBytes = null;
        byte[] printerNameBytes = null;

        Charset charset = Charset.forName("Unicode");
        // Null or empty reply and target addresses leave their fields out.
        if (replyAddr != null && !replyAddr.isEmpty())
        {
            hostNameBytes = replyAddr.getBytes(charset);
            hostNameBytes = copyIfByteOrderMark(hostNameBytes);
        }

        if (targetIp != null && !targetIp.isEmpty())
        {
            ipAddressBytes = targetIp.getBytes(charset);
            ipAddressBytes = copyIfByteOrderMark(ipAddressBytes);
        }

        byte[] orgHostNameBytes = orgHostName.getBytes(charset);
        orgHostNameBytes = copyIfByteOrderMark(orgHostNameBytes);

        byte[] userNameBytes = userSettings.getUserName().getBytes(charset);
        userNameBytes = copyIfByteOrderMark(userNameBytes);

        byte[] passwordBytes = userSettings.getPassword().getBytes(charset);
        passwordBytes  = copyIfByteOrderMark(passwordBytes);

        String connectionString = dataServer.getConnectionString(SqlConnectionProtocol.Tcp);
        if (connectionString != null && !connectionString.isEmpty())
        {
            connectionStringBytes = connectionString.getBytes(charset);
            connectionStringBytes = copyIfByteOrderMark(connectionStringBytes);
        }

        // printerName must not be null; an empty name leaves the PrinterName field out.
        if (!printerName.isEmpty())
        {
            printerNameBytes = printerName.getBytes(charset);
            printerNameBytes = copyIfByteOrderMark(printerNameBytes);
        }

        // Sized from the same null tests as the writes, with the classification and file header
        // payloads added as one total at the end.
        int messageLength = getMessageBaseSize()
                + dbInstanceCode.length + getFieldHeaderSize()
                + (hostNameBytes == null ? 0 : hostNameBytes.length + getFieldHeaderSize())
                + (ipAddressBytes == null ? 0 : ipAddressBytes.length + getFieldHeaderSize())
                + orgHostNameBytes.length + getFieldHeaderSize()
                + LONG_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + userNameBytes.length + getFieldHeaderSize()
                + passwordBytes.length + getFieldHeaderSize()
                + (connectionStringBytes == null ? 0 : connectionStringBytes.length + getFieldHeaderSize())
                + INT_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + (printerNameBytes == null ? 0 : printerNameBytes.length + getFieldHeaderSize())
                + INT_SIZE + getFieldHeaderSize()
                + totalPayloadLength;

        // The message is built in buffer and only assigned to message after validation passes, so
        // a failed check returns the initial null.
        byte[] buffer = new byte[messageLength];

        int length = buffer.length-getHeaderSize();
        int[] offset = new int[]{0};

        writeHeader(PROTOCOL_VERSION,MessageType.SaveClassifyContent.getValue(),0,length,requestGuid,languageLcid,buffer,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,buffer,offset);

        if (hostNameBytes != null)
        {
            writeBytesField(FieldType.HostName.getValue(), hostNameBytes, buffer, offset);
        }
        if (ipAddressBytes != null)
        {
            writeBytesField(FieldType.IpAddress.getValue(), ipAddressBytes, buffer, offset);
        }

        writeBytesField(FieldType.OrgHostName.getValue(),orgHostNameBytes,buffer,offset);
        writeLongField(FieldType.OrgProcessId.getValue(),orgProcessId,buffer,offset);
        writeIntField(FieldType.UserId.getValue(),userSettings.getUserId(),buffer,offset);
        writeBytesField(FieldType.UserName.getValue(),userNameBytes,buffer,offset);
        writeBytesField(FieldType.Password.getValue(),passwordBytes,buffer,offset);
        if (connectionStringBytes != null)
        {
            writeBytesField(FieldType.ConnectionString.getValue(),connectionStringBytes,buffer,offset);
        }
        writeIntField(FieldType.InputGroupId.getValue(),inputGroup,buffer,offset);
        writeIntField(FieldType.PrivacyTypeId.getValue(),privacyType.getValue(),buffer,offset);
        writeIntField(FieldType.VisibleToGroupId.getValue(),visibleToGroup,buffer,offset);
        writeIntField(FieldType.FileCount.getValue(),numberOfFiles,buffer,offset);
        writeIntField(FieldType.FrameCount.getValue(),totalFrames,buffer,offset);
        // DoPrint is a 1-byte flag field, 9 bytes with its header, holding 1 or 0.
        writeFlagField(FieldType.DoPrint.getValue(),(byte)(doPrint?1:0),buffer,offset);
        if(printerNameBytes!=null) {
            writeBytesField(FieldType.PrinterName.getValue(),printerNameBytes,buffer,offset);
        }
        // Convert2Pdf travels as a 4-byte int holding 1 or 0, not as a flag field.
        writeIntField(FieldType.Convert2Pdf.getValue(),convertToPdf?1:0,buffer,offset);

        //Append classification and file header payloads
        for (int index = 0; index < payloads.size(); ++index)
        {
            // Payloads follow the fixed fields in list order: classifications first, then the
            // selected file headers.
            byte[] tempMessage = payloads.get(index);
            System.arraycopy(tempMessage, 0, buffer, offset[0], tempMessage.length);
            offset[0] += tempMessage.length;
        }

        try
        {
            validateMessage(buffer);
            message = buffer;
        }
        catch(Exception e)
        {
        }
        return message;
    }


    /**
     * Encodes a round-trip time probe: instance code and user id, optional reply and target
     * addresses, the timestamp text, optional origin host, process id, optional help payload and
     * device ids. Returns null on a failed check.
     */
    public static byte[] encodeGetRoundTripTime(String orgHostName,String replyAddr,String targetIp,
                                                UUID requestGuid,byte[] dbInstanceCode,int languageLcid,int userId,
                                                long orgProcessId,String timeStamp,String helpPayLoad,
                                                String fromDeviceId,String toDeviceId)
    {

        byte[] message = null;
        byte[] payLoadBytes = null;

        int messageLength;

        byte[] hostNameBytes = null;
        byte[] ipAddressBytes = null;
        byte[] timeStampBytes = null;
        byte[] orgHostNameBytes = null;
        byte[] fromBytes = null;
        byte[] toBytes = null;

        Charset charset = Charset.forName("Unicode");

        if (replyAddr != null && !replyAddr.isEmpty())
        {
            hostNameBytes = replyAddr.getBytes(charset);
            hostNameBytes = copyIfByteOrderMark(hostNameBytes);
        }

        if (targetIp != null && !targetIp.isEmpty())
        {
            ipAddressBytes = targetIp.getBytes(charset);
            ipAddressBytes = copyIfByteOrderMark(ipAddressBytes);
        }

        if (orgHostName != null && !orgHostName.isEmpty())
        {
            orgHostNameBytes = orgHostName.getBytes(charset);
            orgHostNameBytes = copyIfByteOrderMark(orgHostNameBytes);
        }

        // timeStamp is required: it is encoded without a null check and always written.
        timeStampBytes = timeStamp.getBytes(charset);
        timeStampBytes = copyIfByteOrderMark(timeStampBytes);

        if (helpPayLoad != null && !helpPayLoad.isEmpty())
        {
            payLoadBytes = helpPayLoad.getBytes(charset);
            payLoadBytes = copyIfByteOrderMark(payLoadBytes);
        }

        if (fromDeviceId != null && !fromDeviceId.isEmpty())
        {
            fromBytes = fromDeviceId.getBytes(charset);
            fromBytes = copyIfByteOrderMark(fromBytes);
        }
        if (toDeviceId != null && !toDeviceId.isEmpty())
        {
            toBytes = toDeviceId.getBytes(charset);
            toBytes = copyIfByteOrderMark(toBytes);
        }

        // The terms are listed in a different order from the writes, but each conditional one uses
        // the same null test as its write, so the total equals the bytes written.
        messageLength = getMessageBaseSize()
                + dbInstanceCode.length + getFieldHeaderSize()
                + (hostNameBytes == null ? 0 : hostNameBytes.length + getFieldHeaderSize())
                + (ipAddressBytes == null ? 0 : ipAddressBytes.length + getFieldHeaderSize())
                + (orgHostNameBytes == null ? 0 : orgHostNameBytes.length + getFieldHeaderSize())
                + LONG_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + timeStampBytes.length + getFieldHeaderSize()
                + (payLoadBytes == null ? 0 : payLoadBytes.length + getFieldHeaderSize())
                + (fromBytes == null ? 0 : fromBytes.length + getFieldHeaderSize())
                + (toBytes == null ? 0 : toBytes.length + getFieldHeaderSize());

        message = new byte[messageLength];

        int length = message.length-getHeaderSize();
        int[] offset = new int[]{0};

        // The string is discarded; the call dereferences requestGuid, so a null GUID throws
        // NullPointerException here.
        requestGuid.toString();
        writeHeader(PROTOCOL_VERSION,MessageType.GetRoundTripTime.getValue(),0,length,requestGuid,languageLcid,message,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeIntField(FieldType.UserId.getValue(),userId,message,offset);

        if (hostNameBytes != null)
        {
            writeBytesField(FieldType.HostName.getValue(),hostNameBytes,message,offset);
        }

        if (ipAddressBytes != null)
        {
            writeBytesField(FieldType.IpAddress.getValue(),ipAddressBytes,message,offset);
        }

        writeBytesField(FieldType.TimeStamp.getValue(),timeStampBytes,message,offset);

        if (orgHostNameBytes != null)
        {
            writeBytesField(FieldType.OrgHostName.getValue(),orgHostNameBytes,message,offset);
        }
        writeLongField(FieldType.OrgProcessId.getValue(),orgProcessId,message,offset);

        if (payLoadBytes != null)
        {
            writeBytesField(FieldType.Payload.getValue(),payLoadBytes,message,offset);
        }

        if (fromBytes != null)
        {
            writeBytesField(FieldType.FromDeviceID.getValue(),fromBytes,message,offset);
        }
        if (toBytes != null)
        {
            writeBytesField(FieldType.ToDeviceID.getValue(),toBytes,message,offset);
        }

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Encodes a folder listing request: instance code, reply and target addresses, origin host,
     * process id, user id and credentials, the host, optional folder name and filter, the
     * instructions mask and optional device ids. Returns null on a failed check.
     */
    public static byte[] encodeGetFolders(String orgHostName,String replyAddr,String targetIp,
                                          UUID requestGuid,byte[] dbInstanceCode,String hostBar,String folderName,String folderFilter,
                                          long bitMask,int languageLcid,long orgProcessId,int userId,
                                          String userName,String password,String fromDeviceId,String toDeviceId)
    {
        byte[] message = null;

        int messageLength;

        byte[] hostNameBytes = null;
        byte[] ipAddressBytes = null;
        byte[] userNameBytes = null;
        byte[] passwordBytes = null;
        byte[] orgHostNameBytes = null;
        byte[] hostBytes = null;
        byte[] folderNameBytes = null;
        byte[] folderFilterBytes = null;
        byte[] fromBytes = null;
        byte[] toBytes = null;

        Charset charset = Charset.forName("Unicode");

        // replyAddr, targetIp, orgHostName, userName, password and hostBar must not be null;
        // folderName and folderFilter must not be null either but may be empty, which leaves their
        // fields out.
        hostNameBytes = replyAddr.getBytes(charset);
        hostNameBytes = copyIfByteOrderMark(hostNameBytes);

        ipAddressBytes = targetIp.getBytes(charset);
        ipAddressBytes = copyIfByteOrderMark(ipAddressBytes);

        orgHostNameBytes = orgHostName.getBytes(charset);
        orgHostNameBytes = copyIfByteOrderMark(orgHostNameBytes);

        userNameBytes = userName.getBytes(charset);
        userNameBytes = copyIfByteOrderMark(userNameBytes);

        passwordBytes = password.getBytes(charset);
        passwordBytes = copyIfByteOrderMark(passwordBytes);

        hostBytes = hostBar.getBytes(charset);
        hostBytes = copyIfByteOrderMark(hostBytes);

        if (!folderName.isEmpty())
        {
            folderNameBytes = folderName.getBytes(charset);
            folderNameBytes = copyIfByteOrderMark(folderNameBytes);
        }

        if (!folderFilter.isEmpty())
        {
            folderFilterBytes = folderFilter.getBytes(charset);
            folderFilterBytes = copyIfByteOrderMark(folderFilterBytes);
        }

        if (fromDeviceId != null && !fromDeviceId.isEmpty())
        {
            fromBytes = fromDeviceId.getBytes(charset);
            fromBytes = copyIfByteOrderMark(fromBytes);
        }
        if (toDeviceId != null && !toDeviceId.isEmpty())
        {
            toBytes = toDeviceId.getBytes(charset);
            toBytes = copyIfByteOrderMark(toBytes);
        }
        // hostBytes is never null here, so its conditional term always adds its length plus 8.
        messageLength = getMessageBaseSize()
                + dbInstanceCode.length + getFieldHeaderSize()
                + hostNameBytes.length + getFieldHeaderSize()
                + ipAddressBytes.length + getFieldHeaderSize()
                + orgHostNameBytes.length + getFieldHeaderSize()
                + LONG_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + userNameBytes.length + getFieldHeaderSize()
                + passwordBytes.length + getFieldHeaderSize()
                + (hostBytes == null ? 0 : hostBytes.length + getFieldHeaderSize())
                + (folderNameBytes == null ? 0 : folderNameBytes.length + getFieldHeaderSize())
                + (folderFilterBytes == null ? 0 : folderFilterBytes.length + getFieldHeaderSize())
                + LONG_SIZE + getFieldHeaderSize()
                + (fromBytes == null ? 0 : fromBytes.length + getFieldHeaderSize())
                + (toBytes == null ? 0 : toBytes.length + getFieldHeaderSize());

        message = new byte[messageLength];

        int length = message.length-getHeaderSize();
        int[] offset = new int[]{0};

        writeHeader(PROTOCOL_VERSION,MessageType.GetFolders.getValue(),0,length,requestGuid,languageLcid,message,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeBytesField(FieldType.HostName.getValue(),hostNameBytes,message,offset);
        writeBytesField(FieldType.IpAddress.getValue(),ipAddressBytes,message,offset);
        writeBytesField(FieldType.OrgHostName.getValue(),orgHostNameBytes,message,offset);
        writeLongField(FieldType.OrgProcessId.getValue(),orgProcessId,message,offset);
        writeIntField(FieldType.UserId.getValue(),userId,message,offset);
        writeBytesField(FieldType.UserName.getValue(),userNameBytes,message,offset);
        writeBytesField(FieldType.Password.getValue(),passwordBytes,message,offset);

        // hostBar is written as a second HostName field, after the one carrying replyAddr.
        if (hostBytes != null)
        {
            writeBytesField(FieldType.HostName.getValue(),hostBytes,message,offset);
        }
        if (folderNameBytes != null)
        {
            // folderName goes out as RootFolderName and folderFilter as FolderMask.
            writeBytesField(FieldType.RootFolderName.getValue(),folderNameBytes,message,offset);
        }
        if (folderFilterBytes != null)
        {
            writeBytesField(FieldType.FolderMask.getValue(),folderFilterBytes,message,offset);
        }
        // bitMask travels as the InstructionsFlag long field.
        writeLongField(FieldType.InstructionsFlag.getValue(),bitMask,message,offset);

        if (fromBytes != null)
        {
            writeBytesField(FieldType.FromDeviceID.getValue(),fromBytes,message,offset);
        }
        if (toBytes != null)
        {
            writeBytesField(FieldType.ToDeviceID.getValue(),toBytes,message,offset);
        }

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Builds a host-list message from a received one. A message that is not a reply is first
     * rebuilt through createMessage from its type and body; either way the result is constructed
     * from the body of the message in hand.
     */
    public static ScheduledMessage createUserHostListMessage(Message2 message)
    {
        if (!message.isReply())
        {
            message = createMessage(message.getType(),message.getBody());
        }
        return new UserHostListMessage(message.getBody());
    }

    /**
     * Same pattern as createUserHostListMessage, producing a FolderMessage.
     */
    public static FileMessage createFolderMessage(Message2 message)
    {
        if (!message.isReply())
        {
            message = createMessage(message.getType(),message.getBody());
        }
        return new FolderMessage(message.getBody());
    }

    /**
     * Same pattern, producing a FileWriteMessage.
     */
    public static AttachmentMessage createFileWriteMessage(Message2 message)
    {
        if (!message.isReply())
        {
            message = createMessage(message.getType(),message.getBody());
        }
        return new FileWriteMessage(message.getBody());
    }

    /**
     * Same pattern, producing a FileChunkSendMessage.
     */
    public static FileChunkMessage createFileChunkSendMessage(Message2 message)
    {
        if (!message.isReply())
        {
            message = createMessage(message.getType(),message.getBody());
        }
        return new FileChunkSendMessage(message.getBody());
    }

    /**
     * Same pattern, producing a FileChunkCheckedMessage.
     */
    public static FileChunkReplyMessage createFileChunkCheckedMessage(Message2 message)
    {
        if (!message.isReply())
        {
            message = createMessage(message.getType(),message.getBody());
        }
        return new FileChunkCheckedMessage(message.getBody());
    }

    /**
     * Returns a FileChunkSendMessage, the same type createFileChunkSendMessage builds, typed here
     * as FileChunkInfo.
     */
    public static FileChunkInfo createFileChunkInfo(Message2 message)
    {
        if (!message.isReply())
        {
            message = createMessage(message.getType(),message.getBody());
        }
        return new FileChunkSendMessage(message.getBody());
    }

    /**
     * Same pattern, producing a CredentialedFolderRequest.
     */
    public static ListMessage createCredentialedFolderRequest(Message2 message)
    {
        if (!message.isReply())
        {
            message = createMessage(message.getType(),message.getBody());
        }
        return new CredentialedFolderRequest(message.getBody());
    }

    /**
     * Same pattern, producing a FileUploadMessage.
     */
    public static ImageMessage createFileUploadMessage(Message2 message)
    {
        if (!message.isReply())
        {
            message = createMessage(message.getType(),message.getBody());
        }
        return new FileUploadMessage(message.getBody());
    }

    /**
     * Same pattern, producing a TimestampedPayloadMessage.
     */
    public static AddressMessage createTimestampedPayloadMessage(Message2 message)
    {
        if (!message.isReply())
        {
            message = createMessage(message.getType(),message.getBody());
        }
        return new TimestampedPayloadMessage(message.getBody());
    }

    /**
     * Encodes a host name listing request: instance code, optional reply and target addresses and
     * origin host, process id, user id, optional credentials, Wi-Fi name and device ids. Each
     * string argument must be non-null because isEmpty is called on it directly, and an empty
     * string leaves its field out. Returns null on a failed check.
     */
    public static byte[] encodeGetHostNames(String orgHostName,String replyAddr,String targetIp,
                                            UUID requestGuid,byte[] dbInstanceCode,int languageLcid,
                                            long orgProcessId,int userId,
                                            String userName,String password,String wifiName,
                                            String fromDeviceId,String toDeviceId)
    {
        byte[] message = null;
        int messageLength;

        byte[] hostNameBytes = null;
        byte[] ipAddressBytes = null;
        byte[] userNameBytes = null;
        byte[] passwordBytes = null;
        byte[] orgHostNameBytes = null;
        byte[] wifiNameBytes = null;
        byte[] fromBytes = null;
        byte[] toBytes = null;

        Charset charset = Charset.forName("Unicode");

        if (!replyAddr.isEmpty())
        {
            hostNameBytes = replyAddr.getBytes(charset);
            hostNameBytes = copyIfByteOrderMark(hostNameBytes);
        }

        if (!targetIp.isEmpty())
        {
            ipAddressBytes = targetIp.getBytes(charset);
            ipAddressBytes = copyIfByteOrderMark(ipAddressBytes);
        }

        if (!orgHostName.isEmpty())
        {
            orgHostNameBytes = orgHostName.getBytes(charset);
            orgHostNameBytes = copyIfByteOrderMark(orgHostNameBytes);
        }

        if (!userName.isEmpty())
        {
            userNameBytes = userName.getBytes(charset);
            userNameBytes = copyIfByteOrderMark(userNameBytes);
        }

        if (!password.isEmpty())
        {
            passwordBytes = password.getBytes(charset);
            passwordBytes = copyIfByteOrderMark(passwordBytes);
        }


        if (!wifiName.isEmpty())
        {
            wifiNameBytes = wifiName.getBytes(charset);
            wifiNameBytes = copyIfByteOrderMark(wifiNameBytes);
        }

        if (!fromDeviceId.isEmpty())
        {
            fromBytes = fromDeviceId.getBytes(charset);
            fromBytes = copyIfByteOrderMark(fromBytes);
        }
        if (!toDeviceId.isEmpty())
        {
            toBytes = toDeviceId.getBytes(charset);
            toBytes = copyIfByteOrderMark(toBytes);
        }

        // With every string empty the message holds only the base, instance code, process id and
        // user id: for a 24-byte code 72 + 32 + 16 + 12 = 132 bytes.
        messageLength = getMessageBaseSize()
                + dbInstanceCode.length + getFieldHeaderSize()
                + (hostNameBytes == null ? 0 : hostNameBytes.length + getFieldHeaderSize())
                + (ipAddressBytes == null ? 0 : ipAddressBytes.length + getFieldHeaderSize())
                + (orgHostNameBytes == null ? 0 : orgHostNameBytes.length + getFieldHeaderSize())
                + LONG_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + (userNameBytes == null ? 0 : userNameBytes.length + getFieldHeaderSize())
                + (passwordBytes == null ? 0 : passwordBytes.length + getFieldHeaderSize())
                + (wifiNameBytes == null ? 0 : wifiNameBytes.length + getFieldHeaderSize())
                + (fromBytes == null ? 0 : fromBytes.length + getFieldHeaderSize())
                + (toBytes == null ? 0 : toBytes.length + getFieldHeaderSize());

        message = new byte[messageLength];

        int length = message.length-getHeaderSize();
        int[] offset = new int[]{0};

        writeHeader(PROTOCOL_VERSION,MessageType.GetHostNames.getValue(),0,length,requestGuid,languageLcid,message,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);

        if (hostNameBytes != null)
        {
            writeBytesField(FieldType.HostName.getValue(),hostNameBytes,message,offset);
        }

        if (ipAddressBytes != null)
        {
            writeBytesField(FieldType.IpAddress.getValue(),ipAddressBytes,message,offset);
        }

        if (orgHostNameBytes != null)
        {
            writeBytesField(FieldType.OrgHostName.getValue(),orgHostNameBytes,message,offset);
        }

        writeLongField(FieldType.OrgProcessId.getValue(),orgProcessId,message,offset);
        writeIntField(FieldType.UserId.getValue(),userId,message,offset);

        if (userNameBytes != null)
        {
            writeBytesField(FieldType.UserName.getValue(),userNameBytes,message,offset);
        }

        if (passwordBytes != null)
        {
            writeBytesField(FieldType.Password.getValue(),passwordBytes,message,offset);
        }

        if (wifiNameBytes != null)
        {
            writeBytesField(FieldType.WifiName.getValue(),wifiNameBytes,message,offset);
        }

        if (fromBytes != null)
        {
            writeBytesField(FieldType.FromDeviceID.getValue(),fromBytes,message,offset);
        }
        if (toBytes != null)
        {
            writeBytesField(FieldType.ToDeviceID.getValue(),toBytes,message,offset);
        }


        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Encodes a password change: instance code, reply and target addresses, origin host, process
     * id, user id, user name, old password and new password. Every string argument is required;
     * returns null on a failed check.
     */
    public static byte[] encodeChangePassword(String orgHostName,String replyAddr,String targetIp,
                                              UUID requestGuid,byte[] dbInstanceCode,int languageLcid,long orgProcessId,
                                              int userId,String userName,String oldPassword,String newPassword)
    {
        byte[] message = null;
        int messageLength;

        byte[] hostNameBytes = null;
        byte[] ipAddressBytes = null;
        byte[] userNameBytes = null;
        byte[] oldPasswordBytes = null;
        byte[] orgHostNameBytes = null;
        byte[] newPasswordBytes = null;

        Charset charset = Charset.forName("Unicode");

        hostNameBytes = replyAddr.getBytes(charset);
        hostNameBytes = copyIfByteOrderMark(hostNameBytes);

        ipAddressBytes = targetIp.getBytes(charset);
        ipAddressBytes = copyIfByteOrderMark(ipAddressBytes);

        orgHostNameBytes = orgHostName.getBytes(charset);
        orgHostNameBytes = copyIfByteOrderMark(orgHostNameBytes);

        userNameBytes = userName.getBytes(charset);
        userNameBytes = copyIfByteOrderMark(userNameBytes);

        oldPasswordBytes = oldPassword.getBytes(charset);
        oldPasswordBytes = copyIfByteOrderMark(oldPasswordBytes);

        newPasswordBytes = newPassword.getBytes(charset);
        newPasswordBytes = copyIfByteOrderMark(newPasswordBytes);

        messageLength = getMessageBaseSize()
                + dbInstanceCode.length + getFieldHeaderSize()
                + hostNameBytes.length + getFieldHeaderSize()
                + ipAddressBytes.length + getFieldHeaderSize()
                + orgHostNameBytes.length + getFieldHeaderSize()
                + LONG_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + userNameBytes.length + getFieldHeaderSize()
                + oldPasswordBytes.length + getFieldHeaderSize()
                + newPasswordBytes.length + getFieldHeaderSize();

        message = new byte[messageLength];

        int length = message.length-getHeaderSize();
        int[] offset = new int[]{0};

        writeHeader(PROTOCOL_VERSION,MessageType.ChangePassword.getValue(),0,length,requestGuid,languageLcid,message,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeBytesField(FieldType.HostName.getValue(),hostNameBytes,message,offset);
        writeBytesField(FieldType.IpAddress.getValue(),ipAddressBytes,message,offset);
        writeBytesField(FieldType.OrgHostName.getValue(),orgHostNameBytes,message,offset);
        writeLongField(FieldType.OrgProcessId.getValue(),orgProcessId,message,offset);
        writeIntField(FieldType.UserId.getValue(),userId,message,offset);
        writeBytesField(FieldType.UserName.getValue(),userNameBytes,message,offset);
        // The old password takes the ordinary Password field and the new one follows as
        // NewPassword.
        writeBytesField(FieldType.Password.getValue(),oldPasswordBytes,message,offset);
        writeBytesField(FieldType.NewPassword.getValue(),newPasswordBytes,message,offset);

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Encodes a create or update of a category group: connection, identity and credential fields,
     * then group id, privacy type, visible-to group, group name and CSV list. Every string,
     * including the TCP connection string, must be non-null; returns null on a failed check.
     */
    public static byte[] encodeDoCategoryGroup(String orgHostName,String replyAddr,String targetIp,
                                               UUID requestGuid,int languageLcid,long orgProcessId,DbInstance dataServer,UserSettings userSettings,int virtualGroupId,
                                               PrivacyType privacyType, int securityGroup,String name,String csvList)
    {
        byte[] message = null;
        int messageLength;

        byte[] dbInstanceCode = dataServer.getInstanceCode();
        byte[] hostNameBytes = null;
        byte[] ipAddressBytes = null;
        byte[] userNameBytes = null;
        byte[] passwordBytes = null;
        byte[] orgHostNameBytes = null;
        byte[] connectionStringBytes = null;
        byte[] GroupNameBytes = null;
        byte[] csvListBytes = null;

        Charset charset = Charset.forName("Unicode");

        hostNameBytes = replyAddr.getBytes(charset);
        hostNameBytes = copyIfByteOrderMark(hostNameBytes);

        ipAddressBytes = targetIp.getBytes(charset);
        ipAddressBytes = copyIfByteOrderMark(ipAddressBytes);

        orgHostNameBytes = orgHostName.getBytes(charset);
        orgHostNameBytes = copyIfByteOrderMark(orgHostNameBytes);

        userNameBytes = userSettings.getUserName().getBytes(charset);
        userNameBytes = copyIfByteOrderMark(userNameBytes);

        passwordBytes = userSettings.getPassword().getBytes(charset);
        passwordBytes = copyIfByteOrderMark(passwordBytes);

        // The connection string is fetched for the Tcp protocol and encoded without a null check.
        connectionStringBytes = dataServer.getConnectionString(SqlConnectionProtocol.Tcp).getBytes(charset);
        connectionStringBytes = copyIfByteOrderMark(connectionStringBytes);

        GroupNameBytes = name.getBytes(charset);
        GroupNameBytes = copyIfByteOrderMark(GroupNameBytes);

        csvListBytes = csvList.getBytes(charset);
        csvListBytes = copyIfByteOrderMark(csvListBytes);

        messageLength = getMessageBaseSize()
                + dbInstanceCode.length + getFieldHeaderSize()
                + hostNameBytes.length + getFieldHeaderSize()
                + ipAddressBytes.length + getFieldHeaderSize()
                + orgHostNameBytes.length + getFieldHeaderSize()
                + LONG_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + userNameBytes.length + getFieldHeaderSize()
                + passwordBytes.length + getFieldHeaderSize()
                + connectionStringBytes.length + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + GroupNameBytes.length + getFieldHeaderSize()
                + csvListBytes.length + getFieldHeaderSize();

        message = new byte[messageLength];

        int length = message.length-getHeaderSize();
        int[] offset = new int[]{0};

        writeHeader(PROTOCOL_VERSION,MessageType.DoCategoryGroup.getValue(),0,length,requestGuid,languageLcid,message,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeBytesField(FieldType.HostName.getValue(),hostNameBytes,message,offset);
        writeBytesField(FieldType.IpAddress.getValue(),ipAddressBytes,message,offset);
        writeBytesField(FieldType.OrgHostName.getValue(),orgHostNameBytes,message,offset);
        writeLongField(FieldType.OrgProcessId.getValue(),orgProcessId,message,offset);
        writeIntField(FieldType.UserId.getValue(),userSettings.getUserId(),message,offset);
        writeBytesField(FieldType.UserName.getValue(),userNameBytes,message,offset);
        writeBytesField(FieldType.Password.getValue(),passwordBytes,message,offset);
        writeBytesField(FieldType.ConnectionString.getValue(),connectionStringBytes,message,offset);
        // virtualGroupId goes out as CategoryGroupId, followed by the privacy value and visible-to
        // group as ints, then the name and the CSV list as byte fields.
        writeIntField(FieldType.CategoryGroupId.getValue(),virtualGroupId,message,offset);
        writeIntField(FieldType.PrivacyTypeId.getValue(),privacyType.getValue(),message,offset);
        writeIntField(FieldType.VisibleToGroupId.getValue(),securityGroup,message,offset);
        writeBytesField(FieldType.CategoryGroupName.getValue(),GroupNameBytes,message,offset);
        writeBytesField(FieldType.CategoryGroupCSV.getValue(),csvListBytes,message,offset);

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Encodes a content details request: connection, identity and credential fields followed by
     * the input group id. Every string must be non-null; returns null on a failed check.
     */
    public static byte[] encodeGetContentDetails(String orgHostName,String replyAddr, String targetIp,UUID requestGuid, int languageLcid, long orgProcessId, DbInstance dataServer, UserSettings userSettings,int inputGroup)
    {
        byte[] message = null;

        int messageLength;
        byte[] dbInstanceCode = dataServer.getInstanceCode();
        byte[] orgHostNameBytes = null;
        byte[] ipAddressBytes = null;
        byte[] hostNameBytes = null;
        byte[] userNameBytes = null;
        byte[] passwordBytes = null;
        byte[] connectionBytes = null;

        Charset charset = Charset.forName("Unicode");

        hostNameBytes = replyAddr.getBytes(charset);
        hostNameBytes = copyIfByteOrderMark(hostNameBytes);

        ipAddressBytes = targetIp.getBytes(charset);
        ipAddressBytes = copyIfByteOrderMark(ipAddressBytes);

        orgHostNameBytes = orgHostName.getBytes(charset);
        orgHostNameBytes = copyIfByteOrderMark(orgHostNameBytes);

        userNameBytes = userSettings.getUserName().getBytes(charset);
        userNameBytes = copyIfByteOrderMark(userNameBytes);

        passwordBytes = userSettings.getPassword().getBytes(charset);
        passwordBytes = copyIfByteOrderMark(passwordBytes);

        connectionBytes = dataServer.getConnectionString(SqlConnectionProtocol.Tcp).getBytes(charset);
        connectionBytes = copyIfByteOrderMark(connectionBytes);

        messageLength = getMessageBaseSize()
                + dbInstanceCode.length + getFieldHeaderSize()
                + hostNameBytes.length + getFieldHeaderSize()
                + ipAddressBytes.length + getFieldHeaderSize()
                + orgHostNameBytes.length + getFieldHeaderSize()
                + LONG_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + userNameBytes.length + getFieldHeaderSize()
                + passwordBytes.length + getFieldHeaderSize()
                + connectionBytes.length + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize();

        message = new byte[messageLength];

        int length = message.length-getHeaderSize();
        int[] offset = new int[]{0};

        writeHeader(PROTOCOL_VERSION,MessageType.GetContentDetails.getValue(),0,length,requestGuid,languageLcid,message,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeBytesField(FieldType.HostName.getValue(),hostNameBytes,message,offset);
        writeBytesField(FieldType.IpAddress.getValue(),ipAddressBytes,message,offset);
        writeBytesField(FieldType.OrgHostName.getValue(),orgHostNameBytes,message,offset);
        writeLongField(FieldType.OrgProcessId.getValue(),orgProcessId,message,offset);
        writeIntField(FieldType.UserId.getValue(),userSettings.getUserId(),message,offset);
        writeBytesField(FieldType.UserName.getValue(),userNameBytes,message,offset);
        writeBytesField(FieldType.Password.getValue(),passwordBytes,message,offset);
        writeBytesField(FieldType.ConnectionString.getValue(),connectionBytes,message,offset);
        writeIntField(FieldType.InputGroupId.getValue(),inputGroup,message,offset);

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Encodes a create or update of a category: connection, identity and credential fields, then
     * category id, privacy type, visible-to group, name, tag text and category type id. Every
     * string must be non-null; returns null on a failed check.
     */
    public static byte[] encodeDoCategory(String orgHostName,String replyAddr,String targetIp,
                                          UUID requestGuid,int languageLcid,long orgProcessId,DbInstance dataServer,
                                          UserSettings userSettings,int category,PrivacyType privacyType,int securityGroup,
                                          String categoryName,String categoryTag,int categoryTypeId)
    {
        byte[] message = null;

        int messageLength;
        byte[] dbInstanceCode = dataServer.getInstanceCode();
        byte[] ipAddressBytes = null;
        byte[] hostNameBytes = null;
        byte[] orgHostNameBytes = null;
        byte[] userNameBytes = null;
        byte[] passwordBytes = null;
        byte[] connectionStringBytes = null;
        byte[] categoryNameBytes = null;
        byte[] categoryTagBytes = null;

        Charset charset = Charset.forName("Unicode");

        hostNameBytes = replyAddr.getBytes(charset);
        hostNameBytes = copyIfByteOrderMark(hostNameBytes);

        ipAddressBytes = targetIp.getBytes(charset);
        ipAddressBytes = copyIfByteOrderMark(ipAddressBytes);

        orgHostNameBytes = orgHostName.getBytes(charset);
        orgHostNameBytes = copyIfByteOrderMark(orgHostNameBytes);

        userNameBytes = userSettings.getUserName().getBytes(charset);
        userNameBytes = copyIfByteOrderMark(userNameBytes);

        passwordBytes = userSettings.getPassword().getBytes(charset);
        passwordBytes = copyIfByteOrderMark(passwordBytes);

        connectionStringBytes = dataServer.getConnectionString(SqlConnectionProtocol.Tcp).getBytes(charset);
        connectionStringBytes = copyIfByteOrderMark(connectionStringBytes);

        categoryNameBytes = categoryName.getBytes(charset);
        categoryNameBytes = copyIfByteOrderMark(categoryNameBytes);

        categoryTagBytes = categoryTag.getBytes(charset);
        categoryTagBytes = copyIfByteOrderMark(categoryTagBytes);

        messageLength = getMessageBaseSize()
                + dbInstanceCode.length + getFieldHeaderSize()
                + hostNameBytes.length + getFieldHeaderSize()
                + ipAddressBytes.length + getFieldHeaderSize()
                + orgHostNameBytes.length + getFieldHeaderSize()
                + LONG_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + userNameBytes.length + getFieldHeaderSize()
                + passwordBytes.length + getFieldHeaderSize()
                + connectionStringBytes.length + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + categoryNameBytes.length + getFieldHeaderSize()
                + categoryTagBytes.length + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize();

        message = new byte[messageLength];

        int length = message.length-getHeaderSize();
        int[] offset = new int[]{0};

        writeHeader(PROTOCOL_VERSION,MessageType.DoCategory.getValue(),0,length,requestGuid,languageLcid,message,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeBytesField(FieldType.HostName.getValue(),hostNameBytes,message,offset);
        writeBytesField(FieldType.IpAddress.getValue(),ipAddressBytes,message,offset);
        writeBytesField(FieldType.OrgHostName.getValue(),orgHostNameBytes,message,offset);
        writeLongField(FieldType.OrgProcessId.getValue(),orgProcessId,message,offset);
        writeIntField(FieldType.UserId.getValue(),userSettings.getUserId(),message,offset);
        writeBytesField(FieldType.UserName.getValue(),userNameBytes,message,offset);
        writeBytesField(FieldType.Password.getValue(),passwordBytes,message,offset);
        writeBytesField(FieldType.ConnectionString.getValue(),connectionStringBytes,message,offset);
        writeIntField(FieldType.CategoryId.getValue(),category,message,offset);
        writeIntField(FieldType.PrivacyTypeId.getValue(),privacyType.getValue(),message,offset);
        writeIntField(FieldType.VisibleToGroupId.getValue(),securityGroup,message,offset);
        writeBytesField(FieldType.CategoryName.getValue(),categoryNameBytes,message,offset);
        // categoryTag is written under the CategoryTypeCSV field type.
        writeBytesField(FieldType.CategoryTypeCSV.getValue(),categoryTagBytes,message,offset);
        writeIntField(FieldType.CategoryTypeId.getValue(),categoryTypeId,message,offset);

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Encodes the deletion of a category or a category group: connection, identity and credential
     * fields followed by the id. Returns null on a failed check.
     */
    public static byte[] encodeDeleteCategory(String orgHostName,String replyAddr,String targetIp,
                                              UUID requestGuid,int languageLcid,long orgProcessId,
                                              DbInstance dataServer,UserSettings userSettings,int categoryId,boolean isGroup)
    {
        byte[] message = null;

        int messageLength;
        byte[] dbInstanceCode = dataServer.getInstanceCode();
        byte[] ipAddressBytes = null;
        byte[] hostNameBytes = null;
        byte[] orgHostNameBytes = null;
        byte[] userNameBytes = null;
        byte[] passwordBytes = null;
        byte[] connectionStringBytes = null;

        Charset charset = Charset.forName("Unicode");

        hostNameBytes = replyAddr.getBytes(charset);
        hostNameBytes = copyIfByteOrderMark(hostNameBytes);

        ipAddressBytes = targetIp.getBytes(charset);
        ipAddressBytes = copyIfByteOrderMark(ipAddressBytes);

        orgHostNameBytes = orgHostName.getBytes(charset);
        orgHostNameBytes = copyIfByteOrderMark(orgHostNameBytes);

        userNameBytes = userSettings.getUserName().getBytes(charset);
        userNameBytes = copyIfByteOrderMark(userNameBytes);

        passwordBytes = userSettings.getPassword().getBytes(charset);
        passwordBytes = copyIfByteOrderMark(passwordBytes);

        connectionStringBytes = dataServer.getConnectionString(SqlConnectionProtocol.Tcp).getBytes(charset);
        connectionStringBytes = copyIfByteOrderMark(connectionStringBytes);

        messageLength = getMessageBaseSize()
                + dbInstanceCode.length + getFieldHeaderSize()
                + hostNameBytes.length + getFieldHeaderSize()
                + ipAddressBytes.length + getFieldHeaderSize()
                + orgHostNameBytes.length + getFieldHeaderSize()
                + LONG_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + userNameBytes.length + getFieldHeaderSize()
                + passwordBytes.length + getFieldHeaderSize()
                + connectionStringBytes.length + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize();

        message = new byte[messageLength];

        int length = message.length-getHeaderSize();
        int[] offset = new int[]{0};

        // isGroup selects DeleteCategoryGroup over DeleteCategory; the body layout is the same for
        // both.
        writeHeader(PROTOCOL_VERSION,isGroup?MessageType.DeleteCategoryGroup.getValue():MessageType.DeleteCategory.getValue(),0,length,requestGuid,languageLcid,message,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeBytesField(FieldType.HostName.getValue(),hostNameBytes,message,offset);
        writeBytesField(FieldType.IpAddress.getValue(),ipAddressBytes,message,offset);
        writeBytesField(FieldType.OrgHostName.getValue(),orgHostNameBytes,message,offset);
        writeLongField(FieldType.OrgProcessId.getValue(),orgProcessId,message,offset);
        writeIntField(FieldType.UserId.getValue(),userSettings.getUserId(),message,offset);
        writeBytesField(FieldType.UserName.getValue(),userNameBytes,message,offset);
        writeBytesField(FieldType.Password.getValue(),passwordBytes,message,offset);
        writeBytesField(FieldType.ConnectionString.getValue(),connectionStringBytes,message,offset);
        writeIntField(FieldType.CategoryId.getValue(),categoryId,message,offset);

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Encodes a PDF conversion request: connection, identity and credential fields, the total
     * frame count, then one file record payload per image group copied raw. Returns null on a
     * failed check.
     */
    public static byte[] encodeConvertToPdf(String orgHostName,String replyAddr,String targetIp,UUID requestGuid,int languageLcid,long orgProcessId,DbInstance dataServer,UserSettings userSettings,ArrayList<ImageItem> groups)
    {
        byte[] message = null;

        // Starts at the base size; the field and file record sizes are added once known.
        int messageLength = getMessageBaseSize();

        ArrayList<byte[]> fileInfoList = new ArrayList<byte[]>();
        int fileInfoLength = 0;
        int frameCount = 0;
        for (int index = 0; index < groups.size(); index++)
        {
            ImageItem fileGroup = groups.get(index);
            byte[] message2;

            // Each image becomes a new file record built from its path; its payload is queued for
            // the end of the message and its frame count adds to the FrameCount total.
            SessionState fi = new FileRecord2(fileGroup.getPath());
            fi.setFrameAngle(0,fileGroup.getCount());
            message2 = fi.getPayload();
            fileInfoList.add(message2);
            fileInfoLength += message2.length;
            frameCount += fi.getFrameCount();
        }
        byte[] dbInstanceCode = dataServer.getInstanceCode();

        Charset charset = Charset.forName("Unicode");
        byte[] hostNameBytes = replyAddr.getBytes(charset);
        hostNameBytes = copyIfByteOrderMark(hostNameBytes);

        byte[] ipAddressBytes = targetIp.getBytes(charset);
        ipAddressBytes = copyIfByteOrderMark(ipAddressBytes);

        byte[] orgHostNameBytes = orgHostName.getBytes(charset);
        orgHostNameBytes = copyIfByteOrderMark(orgHostNameBytes);

        byte[] userNameBytes = userSettings.getUserName().getBytes(charset);
        userNameBytes = copyIfByteOrderMark(userNameBytes);

        byte[] passwordBytes = userSettings.getPassword().getBytes(charset);
        passwordBytes = copyIfByteOrderMark(passwordBytes);

        byte[] connectionStringBytes = dataServer.getConnectionString(SqlConnectionProtocol.Tcp).getBytes(charset);
        connectionStringBytes = copyIfByteOrderMark(connectionStringBytes);

        // Seven byte fields, one long and two int fields, each with an 8-byte header, plus the
        // file record payloads.
        messageLength += dbInstanceCode.length + getFieldHeaderSize()
                + hostNameBytes.length + getFieldHeaderSize()
                + ipAddressBytes.length + getFieldHeaderSize()
                + orgHostNameBytes.length + getFieldHeaderSize()
                + LONG_SIZE + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + userNameBytes.length + getFieldHeaderSize()
                + passwordBytes.length + getFieldHeaderSize()
                + connectionStringBytes.length + getFieldHeaderSize()
                + INT_SIZE + getFieldHeaderSize()
                + fileInfoLength;

        message = new byte[messageLength];

        int length = message.length-getHeaderSize();
        int[] offset = new int[]{0};

        writeHeader(PROTOCOL_VERSION,MessageType.ConvertToPDF.getValue(),0,length,requestGuid,languageLcid,message,offset);

        writeBytesField(FieldType.DbInstanceCode.getValue(),dbInstanceCode,message,offset);
        writeBytesField(FieldType.HostName.getValue(),hostNameBytes,message,offset);
        writeBytesField(FieldType.IpAddress.getValue(),ipAddressBytes,message,offset);
        writeBytesField(FieldType.OrgHostName.getValue(),orgHostNameBytes,message,offset);
        writeLongField(FieldType.OrgProcessId.getValue(),orgProcessId,message,offset);
        writeIntField(FieldType.UserId.getValue(),userSettings.getUserId(),message,offset);
        writeBytesField(FieldType.UserName.getValue(),userNameBytes,message,offset);
        writeBytesField(FieldType.Password.getValue(),passwordBytes,message,offset);
        writeBytesField(FieldType.ConnectionString.getValue(),connectionStringBytes,message,offset);
        writeIntField(FieldType.FrameCount.getValue(),frameCount,message,offset);

        //Copy each fileInfo to message packet
        for (int index = 0; index < fileInfoList.size(); ++index)
        {
            // Records are copied back to back in list order after the FrameCount field.
            byte[] tempMessage = fileInfoList.get(index);
            System.arraycopy(tempMessage,0,message,offset[0],tempMessage.length);
            offset[0] += tempMessage.length;
        }

        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Packs a UUID into 16 bytes: the least significant half little-endian, then the most
     * significant half little-endian, which reverses the UUID's text order. For
     * 00112233-4455-6677-8899-aabbccddeeff the bytes run ff ee dd cc bb aa 99 88 77 66 55 44 33 22
     * 11 00, and readUuid turns them back.
     */
    public static byte[] uuidToBytes(java.util.UUID uuid)
    {
        byte[] bytes = new byte[GUID_SIZE];
        // The string is discarded; the call dereferences uuid, so a null argument throws
        // NullPointerException here.
        uuid.toString().trim();
        final long leastbits = uuid.getLeastSignificantBits();
        // (x + 256) & 0xff keeps only the low eight bits, so sign extension from the arithmetic >>
        // on the top byte does not reach the result.
        bytes[0] = (byte)((leastbits & 0xff) + 256 & 0xff);
        bytes[1] = (byte)(((leastbits & 0xff00) >> 8) + 256 & 0xff);
        bytes[2] = (byte)(((leastbits & 0xff0000) >> 16) + 256 & 0xff);
        bytes[3] = (byte)(((leastbits & 0xff000000) >> 24) + 256 & 0xff);
        bytes[4] = (byte)(((leastbits & 0xff00000000L) >> 32) + 256 & 0xff);
        bytes[5] = (byte)(((leastbits & 0xff0000000000L) >> 40) + 256 & 0xff);
        bytes[6] = (byte)(((leastbits & 0xff000000000000L) >> 48) + 256 & 0xff);
        bytes[7] = (byte)(((leastbits & 0xff00000000000000L) >> 56) + 256 & 0xff);
        final long mostbits = uuid.getMostSignificantBits();
        bytes[8] = (byte)((mostbits & 0xff) + 256 & 0xff);
        bytes[9] = (byte)(((mostbits & 0xff00) >> 8) + 256 & 0xff);
        bytes[10] = (byte)(((mostbits & 0xff0000) >> 16) + 256 & 0xff);
        bytes[11] = (byte)(((mostbits & 0xff000000) >> 24) + 256 & 0xff);
        bytes[12] = (byte)(((mostbits & 0xff00000000L) >> 32) + 256 & 0xff);
        bytes[13] = (byte)(((mostbits & 0xff0000000000L) >> 40) + 256 & 0xff);
        bytes[14] = (byte)(((mostbits & 0xff000000000000L) >> 48) + 256 & 0xff);
        bytes[15] = (byte)(((mostbits & 0xff00000000000000L) >> 56) + 256 & 0xff);
        return bytes;
    }


    /**
     * Encodes a message of only the frame and header fields: 72 bytes with a stored body length of
     * 60. It is synchronized on the class and returns null on a failed check.
     */
    public static synchronized byte[] encodeHeaderOnly(byte protocolVersion,int messageType,int testId,UUID requestGuid,int languageLcid)
    {
        byte[] message = new byte[getMessageBaseSize()];
        int length = message.length-getHeaderSize();
        int[] offset = new int[]{0};
        writeHeader(protocolVersion,messageType,testId,length,requestGuid,languageLcid,message,offset);
        try
        {
            validateMessage(message);
        }
        catch(Exception e)
        {
            message = null;
        }
        return message;
    }

    /**
     * Synchronized, so two concurrent calls never receive the same number; past Integer.MAX_VALUE
     * the increment wraps to Integer.MIN_VALUE.
     */
    private static synchronized int nextMessageNumber()
    {
        return ++messageCounter;
    }

    /**
     * Writes the 72-byte base at position[0] and advances it by 72: magic letters, version byte,
     * type, length, then MessageNumber and TestId int fields, a RequestGuid field and a
     * LanguageLCID int field. length must be the full array size minus 12 for validateMessage to
     * accept the result. Each call consumes a message number, even when the message is later
     * dropped.
     */
    public static void writeHeader(byte protocolVersion,int messageType,int testId,int length,UUID requestGuid,int cultureLcid,byte[] message,int[] position)
    {
        //write magic word
        for(int i = 0; i < MAGIC_PREFIX.length(); ++i)
            message[position[0]++] = (byte)MAGIC_PREFIX.toCharArray()[i];

        //write protocol version number
        message[position[0]++] = protocolVersion;

        //Write Type and Length;
        writeTwoInts(messageType,length,message,position);

        //Write message number
        writeIntField(FieldType.MessageNumber.getValue(),nextMessageNumber(),message,position);

        //write test Id
        writeIntField(FieldType.TestId.getValue(),testId,message,position);

        //write Request GUID
        writeGuidField(FieldType.RequestGuid.getValue(),requestGuid,message,position);

        //write culture
        writeIntField(FieldType.LanguageLCID.getValue(),cultureLcid,message,position);
    }

    /**
     * Accepts only an array of at least 12 bytes whose little-endian length word at offset 8, plus
     * 12, equals the array length; otherwise it throws Exception. For a 72-byte header-only
     * message the word reads 60. Since the encoders derive that word from their own array size,
     * the check passes whenever writeHeader received that value.
     */
    public static void validateMessage(byte[] message) throws Exception
    {
        //verify length and payload matches
        if (message.length >= getHeaderSize())
        {
            // Unsigned little-endian read of bytes 8 to 11.
            long length = message[getLengthOffset()] + 256 & 0xFF;
            length += (message[getLengthOffset() + 1] + 256 & 0xFF) << 8;
            length += (message[getLengthOffset() + 2] + 256 & 0xFF) << 16;
            length += (message[getLengthOffset() + 3] + 256 & 0xFF) << 24;

            int messageLength = (int)length + getHeaderSize();

            if (message.length != messageLength)
            {
                throw new Exception("Invalid Message Payload");
            }
        }
        else
            throw new Exception("Invalid Message Payload");
    }

    /**
     * The same check for a standalone field block: the length word at offset 4 plus the 8-byte
     * field header must equal the array length. A 9-byte flag field from addBooleanField has
     * length 1 and passes.
     */
    public static void validateGroupMessage(byte[] message) throws Exception
    {
        //verify length and payload matches
        if (message.length >= getFieldHeaderSize())
        {
            long length = message[getGroupLengthOffset()] + 256 & 0xFF;
            length += (message[getGroupLengthOffset() + 1] + 256 & 0xFF) << 8;
            length += (message[getGroupLengthOffset() + 2] + 256 & 0xFF) << 16;
            length += (message[getGroupLengthOffset() + 3] + 256 & 0xFF) << 24;

            int messageLength = (int)length + getFieldHeaderSize();

            if (message.length != messageLength)
            {
                throw new Exception("Invalid Group Payload");
            }
        }
        else
            throw new Exception("Invalid Group Payload");
    }
    /**
     * Writes two ints little-endian back to back, 8 bytes in all; writeHeader uses it for the type
     * and the body length. 0x0102 becomes 02 01 00 00.
     */
    public static void writeTwoInts(int int1,int int2,byte[] message,int[] position)
    {
        message[position[0]++] = (byte)((int1 & 0xFF) + 256 & 0xFF);
        message[position[0]++] = (byte)(((int1 & 0xff00) >> 8) + 256 & 0xFF);
        message[position[0]++] = (byte)(((int1 & 0xff0000) >> 16) + 256 & 0xFF);
        message[position[0]++] = (byte)(((int1 & 0xff000000) >> 24) + 256 & 0xFF);

        message[position[0]++] = (byte)((int2 & 0xFF) + 256 & 0xFF);
        message[position[0]++] = (byte)(((int2 & 0xff00) >> 8) + 256 & 0xFF);
        message[position[0]++] = (byte)(((int2 & 0xff0000) >> 16) + 256 & 0xFF);
        message[position[0]++] = (byte)(((int2 & 0xff000000) >> 24) + 256 & 0xFF);
    }

    /**
     * Writes a 9-byte field: type, a fixed length of 1 and the single value byte, the shape
     * readBoolean reads.
     */
    public static void writeFlagField(int fieldtype,byte value,byte[] message,int[] position)
    {
        //write node type
        message[position[0]++] = (byte)((fieldtype & 0xFF) + 256 & 0xFF);
        message[position[0]++] = (byte)(((fieldtype & 0xff00) >> 8) + 256 & 0xFF);
        message[position[0]++] = (byte)(((fieldtype & 0xff0000) >> 16) + 256 & 0xFF);
        message[position[0]++] = (byte)(((fieldtype & 0xff000000) >> 24) + 256 & 0xFF);

        //write node length
        message[position[0]++] = (byte)(0x01);
        message[position[0]++] = (byte)(0x00);
        message[position[0]++] = (byte)(0x00);
        message[position[0]++] = (byte)(0x00);

        //write node value
        message[position[0]++] = value;
    }

    /**
     * Writes a 12-byte field: type, a fixed length of 4, then the value little-endian; -1 becomes
     * FF FF FF FF.
     */
    public static void writeIntField(int fieldType,int value, byte[] message,int[] position)
    {
        //write node type
        message[position[0]++] = (byte)((fieldType & 0xFF) + 256 & 0xFF);
        message[position[0]++] = (byte)(((fieldType & 0xff00) >> 8) + 256 & 0xFF);
        message[position[0]++] = (byte)(((fieldType & 0xff0000) >> 16) + 256 & 0xFF);
        message[position[0]++] = (byte)(((fieldType & 0xff000000) >> 24) + 256 & 0xFF);

        //write int length
        message[position[0]++] = (byte)(0x04);
        message[position[0]++] = (byte)(0x00);
        message[position[0]++] = (byte)(0x00);
        message[position[0]++] = (byte)(0x00);

        //write int value
        message[position[0]++] = (byte)((value & 0xFF) + 256 & 0xFF);
        message[position[0]++] = (byte)(((value & 0xff00) >> 8) + 256 & 0xFF);
        message[position[0]++] = (byte)(((value & 0xff0000) >> 16) + 256 & 0xFF);
        message[position[0]++] = (byte)(((value & 0xff000000) >> 24) + 256 & 0xFF);

    }

    /**
     * Writes a 16-byte field with a fixed length of 8. value is a boxed Long, so a null argument
     * throws NullPointerException at the unboxing below, while primitive arguments are boxed
     * automatically.
     */
    public static void writeLongField(int fieldType,Long value, byte[] message,int[] position)
    {
        //write node type
        message[position[0]++] = (byte)((fieldType & 0xFF) + 256 & 0xFF);
        message[position[0]++] = (byte)(((fieldType & 0xff00) >> 8) + 256 & 0xFF);
        message[position[0]++] = (byte)(((fieldType & 0xff0000) >> 16) + 256 & 0xFF);
        message[position[0]++] = (byte)(((fieldType & 0xff000000) >> 24) + 256 & 0xFF);

        //write node length
        message[position[0]++] = (byte)(0x08);
        message[position[0]++] = (byte)(0x00);
        message[position[0]++] = (byte)(0x00);
        message[position[0]++] = (byte)(0x00);

        //write node value
        long longValue = value;
        // The byte masks keep each step within one byte, so the arithmetic >> on the top byte does
        // not spill into the result.
        message[position[0]++] = (byte)((longValue & 0xFF) + 256 & 0xFF);
        message[position[0]++] = (byte)(((longValue & 0xff00) >> 8) + 256 & 0xFF);
        message[position[0]++] = (byte)(((longValue & 0xff0000) >> 16) + 256 & 0xFF);
        message[position[0]++] = (byte)(((longValue & 0xff000000) >> 24) + 256 & 0xFF);

        message[position[0]++] = (byte)(((longValue & 0xff00000000L) >> 32) + 256 & 0xFF);
        message[position[0]++] = (byte)(((longValue & 0xff0000000000L) >> 40) + 256 & 0xFF);
        message[position[0]++] = (byte)(((longValue & 0xff000000000000L) >> 48) + 256 & 0xFF);
        message[position[0]++] = (byte)(((longValue & 0xff00000000000000L) >> 56) + 256 & 0xFF);

    }

    /**
     * Writes a 24-byte field with a length of 16 and the bytes from uuidToBytes, which readUuid
     * reverses.
     */
    public static void writeGuidField(int fieldType,UUID value,byte[] message,int[] position)
    {
        //write node type
        message[position[0]++] = (byte)((fieldType & 0xFF) + 256 & 0xFF);
        message[position[0]++] = (byte)(((fieldType & 0xff00) >> 8) + 256 & 0xFF);
        message[position[0]++] = (byte)(((fieldType & 0xff0000) >> 16) + 256 & 0xFF);
        message[position[0]++] = (byte)(((fieldType & 0xff000000) >> 24) + 256 & 0xFF);

        //write node length
        message[position[0]++] = (byte)(0x10);
        message[position[0]++] = (byte)(0x00);
        message[position[0]++] = (byte)(0x00);
        message[position[0]++] = (byte)(0x00);

        //write guid bytes
        System.arraycopy(uuidToBytes(value),0,message,position[0],GUID_SIZE);
        position[0] = position[0] + GUID_SIZE;

    }

    /**
     * Writes the type, the array's byte count and the bytes; a null array throws at bytes.length,
     * and an empty array yields an 8-byte field with length 0.
     */
    public static void writeBytesField(int fieldType,byte[] bytes,byte[] message,int[] position)
    {
        //write node type
        message[position[0]++] = (byte)((fieldType & 0xFF) + 256 & 0xFF);
        message[position[0]++] = (byte)(((fieldType & 0xff00) >> 8) + 256 & 0xFF);
        message[position[0]++] = (byte)(((fieldType & 0xff0000) >> 16) + 256 & 0xFF);
        message[position[0]++] = (byte)(((fieldType & 0xff000000) >> 24) + 256 & 0xFF);

        //write string length
        int length = bytes.length;
        message[position[0]++] = (byte)((length & 0xFF) + 256 & 0xFF);
        message[position[0]++] = (byte)(((length & 0xff00) >> 8) + 256 & 0xFF);
        message[position[0]++] = (byte)(((length & 0xff0000) >> 16) + 256 & 0xFF);
        message[position[0]++] = (byte)(((length & 0xff000000) >> 24) + 256 & 0xFF);

        //write string bytes
        System.arraycopy(bytes,0,message,position[0],length);
        position[0] = position[0] + length;

    }

    /**
     * Returns the input itself when it is null, shorter than two bytes, or does not start with a
     * byte order mark in either order. When it does, start stays 0, so the result is a new array
     * holding every byte of the input, mark included.
     */
    public static byte[] copyIfByteOrderMark(byte[] array)
    {
        if (array == null || array.length < 2)
            return array;
        int start = 0;
        if (!isByteOrderMark(array[0],array[1]))
            return array;

        byte[] newArray = new byte[array.length - start];
        System.arraycopy(array,start,newArray,0,newArray.length);
        return newArray;
    }

    /**
     * Builds a standalone string field in its own array, appends it to fields, advances
     * position[0] by its size and returns its index. A null or empty value adds nothing and
     * returns 0, the same number a first real field gets, so 0 alone does not tell the cases
     * apart.
     */
    public static int addStringField(FieldType fieldType,String value, ArrayList<byte[]> fields,int[] position)
    {
        if (value == null || value.isEmpty())
            return 0;
        byte[] bytes = value.getBytes(Charset.forName("Unicode"));
        bytes = copyIfByteOrderMark(bytes);

        byte[] byteArray = new byte[bytes.length + getFieldHeaderSize()];

        int index = 0;
        int number = 0;
        int length = 0;

        //write node type
        number = fieldType.getValue();
        byteArray[index++] = (byte)((number & 0xFF) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff00) >> 8) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff0000) >> 16) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff000000) >> 24) + 256 & 0xFF);

        //write string length
        length = bytes.length;
        byteArray[index++] = (byte)((length & 0xFF) + 256 & 0xFF);
        byteArray[index++] = (byte)(((length & 0xff00) >> 8) + 256 & 0xFF);
        byteArray[index++] = (byte)(((length & 0xff0000) >> 16) + 256 & 0xFF);
        byteArray[index++] = (byte)(((length & 0xff000000) >> 24) + 256 & 0xFF);

        //write string bytes
        System.arraycopy(bytes,0,byteArray,index,bytes.length);

        position[0] = position[0] + byteArray.length;
        fields.add(byteArray);
        return (fields.size() - 1);
    }

    /**
     * Standalone 9-byte flag field holding 1 or 0, appended like addStringField and returning its
     * list index.
     */
    public static int addBooleanField(FieldType fieldType,boolean value, ArrayList<byte[]> fields,int[] position)
    {
        byte[] byteArray = new byte[getFieldHeaderSize()+1];

        int index = 0;
        int number = 0;
        //write node type
        number = fieldType.getValue();
        byteArray[index++] = (byte)((number & 0xFF) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff00) >> 8) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff0000) >> 16) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff000000) >> 24) + 256 & 0xFF);

        //write node length
        byteArray[index++] = (byte)(0x01);
        byteArray[index++] = (byte)(0x00);
        byteArray[index++] = (byte)(0x00);
        byteArray[index++] = (byte)(0x00);

        //write node value
        byteArray[index++] = value?(byte)0x01:(byte)0x00;
        position[0] = position[0] + byteArray.length;
        fields.add(byteArray);
        return (fields.size() - 1);
    }

    /**
     * Writes the type followed directly by the value, 8 bytes with no length word, so
     * readFieldHeader on these bytes reads the value as the field length.
     */
    public static int addRawIntField(FieldType fieldType,int value, ArrayList<byte[]> fields,int[] position)
    {
        byte[] byteArray = new byte[8];
        int index = 0;
        int number = 0;
        //write node type
        number = fieldType.getValue();
        byteArray[index++] = (byte)((number & 0xFF) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff00) >> 8) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff0000) >> 16) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff000000) >> 24) + 256 & 0xFF);

        //write int value
        byteArray[index++] = (byte)((value & 0xFF) + 256 & 0xFF);
        byteArray[index++] = (byte)(((value & 0xff00) >> 8) + 256 & 0xFF);
        byteArray[index++] = (byte)(((value & 0xff0000) >> 16) + 256 & 0xFF);
        byteArray[index++] = (byte)(((value & 0xff000000) >> 24) + 256 & 0xFF);
        position[0] = position[0] + byteArray.length;
        fields.add(byteArray);
        return (fields.size() - 1);
    }

    /**
     * Like addIntField, but the first argument is used as the raw type number instead of a
     * FieldType, giving a 12-byte int field.
     */
    public static int addIntPairField(int value1,int value2, ArrayList<byte[]> fields,int[] position)
    {
        byte[] byteArray = new byte[4 + getFieldHeaderSize()];
        int index = 0;
        int number = 0;
        //write node type
        number = value1;
        byteArray[index++] = (byte)((number & 0xFF) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff00) >> 8) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff0000) >> 16) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff000000) >> 24) + 256 & 0xFF);

        //write int length
        byteArray[index++] = (byte)(0x04);
        byteArray[index++] = (byte)(0x00);
        byteArray[index++] = (byte)(0x00);
        byteArray[index++] = (byte)(0x00);

        //write int value
        byteArray[index++] = (byte)((value2 & 0xFF) + 256 & 0xFF);
        byteArray[index++] = (byte)(((value2 & 0xff00) >> 8) + 256 & 0xFF);
        byteArray[index++] = (byte)(((value2 & 0xff0000) >> 16) + 256 & 0xFF);
        byteArray[index++] = (byte)(((value2 & 0xff000000) >> 24) + 256 & 0xFF);
        position[0] = position[0] + byteArray.length;
        fields.add(byteArray);
        return (fields.size() - 1);
    }

    /**
     * Standalone 12-byte int field, the list-building form of writeIntField.
     */
    public static int addIntField(FieldType fieldType,int value, ArrayList<byte[]> fields,int[] position)
    {
        byte[] byteArray = new byte[4 + getFieldHeaderSize()];
        int index = 0;
        int number = 0;
        //write node type
        number = fieldType.getValue();
        byteArray[index++] = (byte)((number & 0xFF) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff00) >> 8) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff0000) >> 16) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff000000) >> 24) + 256 & 0xFF);

        //write int length
        byteArray[index++] = (byte)(0x04);
        byteArray[index++] = (byte)(0x00);
        byteArray[index++] = (byte)(0x00);
        byteArray[index++] = (byte)(0x00);

        //write int value
        byteArray[index++] = (byte)((value & 0xFF) + 256 & 0xFF);
        byteArray[index++] = (byte)(((value & 0xff00) >> 8) + 256 & 0xFF);
        byteArray[index++] = (byte)(((value & 0xff0000) >> 16) + 256 & 0xFF);
        byteArray[index++] = (byte)(((value & 0xff000000) >> 24) + 256 & 0xFF);
        position[0] = position[0] + byteArray.length;
        fields.add(byteArray);
        return (fields.size() - 1);
    }

    /**
     * Standalone 16-byte long field; a null Long throws at the unboxing below.
     */
    public static int addLongField(FieldType fieldType,Long value, ArrayList<byte[]> fields,int[] position)
    {
        byte[] byteArray = new byte[8 + getFieldHeaderSize()];
        int index = 0;
        int number = 0;
        //write node type
        number = fieldType.getValue();
        byteArray[index++] = (byte)((number & 0xFF) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff00) >> 8) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff0000) >> 16) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff000000) >> 24) + 256 & 0xFF);

        //write node length
        byteArray[index++] = (byte)(0x08);
        byteArray[index++] = (byte)(0x00);
        byteArray[index++] = (byte)(0x00);
        byteArray[index++] = (byte)(0x00);

        //write node value
        long longValue = value;
        byteArray[index++] = (byte)((longValue & 0xFF) + 256 & 0xFF);
        byteArray[index++] = (byte)(((longValue & 0xff00) >> 8) + 256 & 0xFF);
        byteArray[index++] = (byte)(((longValue & 0xff0000) >> 16) + 256 & 0xFF);
        byteArray[index++] = (byte)(((longValue & 0xff000000) >> 24) + 256 & 0xFF);

        byteArray[index++] = (byte)(((longValue & 0xff00000000L) >> 32) + 256 & 0xFF);
        byteArray[index++] = (byte)(((longValue & 0xff0000000000L) >> 40) + 256 & 0xFF);
        byteArray[index++] = (byte)(((longValue & 0xff000000000000L) >> 48) + 256 & 0xFF);
        byteArray[index++] = (byte)(((longValue & 0xff00000000000000L) >> 56) + 256 & 0xFF);
        position[0] = position[0] + byteArray.length;
        fields.add(byteArray);
        return (fields.size() - 1);
    }

    /**
     * Standalone field of value.length + 8 bytes; a null value throws on the first statement.
     */
    public static int addBytesField(FieldType fieldType,byte[] value,ArrayList<byte[]> fields,int[] position)
    {
        byte[] byteArray = new byte[value.length + getFieldHeaderSize()];

        int index = 0;
        int number = 0;
        int length = 0;

        //write node type
        number = fieldType.getValue();
        byteArray[index++] = (byte)((number & 0xFF) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff00) >> 8) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff0000) >> 16) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff000000) >> 24) + 256 & 0xFF);

        //write bytes length
        length = value.length;
        byteArray[index++] = (byte)((length & 0xFF) + 256 & 0xFF);
        byteArray[index++] = (byte)(((length & 0xff00) >> 8) + 256 & 0xFF);
        byteArray[index++] = (byte)(((length & 0xff0000) >> 16) + 256 & 0xFF);
        byteArray[index++] = (byte)(((length & 0xff000000) >> 24) + 256 & 0xFF);

        //write bytes value
        System.arraycopy(value,0,byteArray,index,value.length);

        position[0] = position[0] + byteArray.length;
        fields.add(byteArray);
        return (fields.size() - 1);
    }

    /**
     * Standalone 24-byte GUID field with length word 16 and the bytes in uuidToBytes order.
     */
    public static int addGuidField(FieldType fieldType,UUID value,ArrayList<byte[]> fields,int[] position)
    {
        byte[] bytes = uuidToBytes(value);
        byte[] byteArray = new byte[bytes.length + getFieldHeaderSize()];

        int index = 0;
        int number = 0;
        int length = 0;

        //write node type
        number = fieldType.getValue();
        byteArray[index++] = (byte)((number & 0xFF) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff00) >> 8) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff0000) >> 16) + 256 & 0xFF);
        byteArray[index++] = (byte)(((number & 0xff000000) >> 24) + 256 & 0xFF);

        //write guid length
        length = bytes.length;
        byteArray[index++] = (byte)((length & 0xFF) + 256 & 0xFF);
        byteArray[index++] = (byte)(((length & 0xff00) >> 8) + 256 & 0xFF);
        byteArray[index++] = (byte)(((length & 0xff0000) >> 16) + 256 & 0xFF);
        byteArray[index++] = (byte)(((length & 0xff000000) >> 24) + 256 & 0xFF);

        //write guid value
        System.arraycopy(bytes,0,byteArray,index,bytes.length);

        position[0] = position[0] + byteArray.length;
        fields.add(byteArray);
        return (fields.size() - 1);
    }

    /**
     * Writes length[0] little-endian into bytes 4 to 7, the four bytes right before
     * getLengthOffset(), which writeHeader fills with the message type.
     */
    public static void patchLength(byte[] message,int[] length)
    {
        message[getLengthOffset() - 4] = (byte)((length[0] & 0xFF) + 256 & 0xFF);
        message[getLengthOffset() - 3] = (byte)(((length[0] & 0xff00) >> 8) + 256 & 0xFF);
        message[getLengthOffset() - 2] = (byte)(((length[0] & 0xff0000) >> 16) + 256 & 0xFF);
        message[getLengthOffset() - 1] = (byte)(((length[0] & 0xff000000) >> 24) + 256 & 0xFF);
    }

    /**
     * Reads a little-endian int at offset[0] and advances by 4. With fewer than 4 bytes left it
     * returns 0 without moving, which a caller cannot tell from a stored zero.
     */
    public static int readInt(byte[] message, int[] offset)
    {
        if (message.length - offset[0] < INT_SIZE)
            return 0;
        int value = (int)(message[offset[0]++] + 256 & 0xFF);
        value += (message[offset[0]++] + 256 & 0xFF) << 8;
        value += (message[offset[0]++] + 256 & 0xFF) << 16;
        value += (message[offset[0]++] + 256 & 0xFF) << 24;
        return value;
    }


    public static long readLong(byte[] message, int[] offset)
    {
        if (message.length - offset[0] < LONG_SIZE)
            return 0;

        // Each byte is widened to long before shifting; with int arithmetic, shifts by 32 or more
        // would use the distance modulo 32. The bytes 01 00 00 00 00 00 00 80 give Long.MIN_VALUE
        // + 1.
        long value = (message[offset[0]++] + 256L & 0xFFL);
        value += (message[offset[0]++] + 256L & 0xFFL) << 8;
        value += (message[offset[0]++] + 256L & 0xFFL) << 16;
        value += (message[offset[0]++] + 256L & 0xFFL) << 24;

        value += (message[offset[0]++] + 256L & 0xFFL) << 32;
        value += (message[offset[0]++] + 256L & 0xFFL) << 40;
        value += (message[offset[0]++] + 256L & 0xFFL) << 48;
        value += (message[offset[0]++] + 256L & 0xFFL) << 56;

        return value;
    }

    /**
     * Maps a number to a FieldType, turning any exception from fromValue into Unknown.
     */
    public static FieldType toFieldType(int number)
    {
        FieldType value;

        try
        {
            value = FieldType.fromValue(number);
        }
        catch(Exception e)
        {
            value = FieldType.Unknown;
        }
        return value;
    }

    /**
     * Copies messageLength bytes from offset[0] and advances past them; a length that reaches past
     * the array makes arraycopy throw.
     */
    public static byte[] readBytes(byte[] message,int messageLength,int[] offset)
    {
        byte[] value = new byte[messageLength];
        System.arraycopy(message,offset[0],value,0,messageLength);
        offset[0] += messageLength;
        return value;
    }

    /**
     * Decodes an 8-byte field header at offset, returning the type and storing the length in
     * lengthOfField[0]. offset is passed by value, so callers step past the header themselves.
     * With fewer than 8 bytes between offset and messageLength it returns 0 and leaves
     * lengthOfField untouched.
     */
    public static int readFieldHeader(byte[] message,int offset,int messageLength,int[] lengthOfField)
    {
        if (messageLength - offset < getFieldHeaderSize())
            return 0;

        int fieldType = (int)(message[offset++] + 256 & 0xFF);
        fieldType += (message[offset++] + 256 & 0xFF) << 8;
        fieldType += (message[offset++] + 256 & 0xFF) << 16;
        fieldType += (message[offset++] + 256 & 0xFF) << 24;

        int fieldLength = (int)(message[offset++] + 256 & 0xFF);
        fieldLength += (message[offset++] + 256 & 0xFF) << 8;
        fieldLength += (message[offset++] + 256 & 0xFF) << 16;
        fieldLength += (message[offset++] + 256 & 0xFF) << 24;

        lengthOfField[0] = fieldLength;
        return fieldType;
    }

    /**
     * Checks the frame at offset and returns its message type, with the body length in
     * lengthOfField[0]. Returns Unknown when fewer than 12 bytes remain, NotAMessage when the
     * first three bytes differ from MAGIC_PREFIX, and Unknown for a type fromValue rejects; the
     * caller's offset is not changed.
     */
    public static MessageType readMessageType(byte[] message,int offset,int messageLength,int[] lengthOfField)
    {
        if (messageLength - offset < getHeaderSize())
            return MessageType.Unknown;

        char[] magicword = MAGIC_PREFIX.toCharArray();

        if (message[offset++] != (byte)magicword[0])
            return MessageType.NotAMessage;
        if (message[offset++] != (byte)magicword[1])
            return MessageType.NotAMessage;
        if (message[offset++] != (byte)magicword[2])
            return MessageType.NotAMessage;

        // The version byte is stepped over without a check.
        byte protocol = message[offset++];

        int messageType = (int)(message[offset++] + 256 & 0xFF);
        messageType += (message[offset++] + 256 & 0xFF) << 8;
        messageType += (message[offset++] + 256 & 0xFF) << 16;
        messageType += (message[offset++] + 256 & 0xFF) << 24;

        int messageLengthReal = (int)(message[offset++] + 256 & 0xFF);
        messageLengthReal += (message[offset++] + 256 & 0xFF) << 8;
        messageLengthReal += (message[offset++] + 256 & 0xFF) << 16;
        messageLengthReal += (message[offset++] + 256 & 0xFF) << 24;

        lengthOfField[0] = messageLengthReal;
        MessageType messageTypeObject;
        try
        {
            messageTypeObject = MessageType.fromValue(messageType);
        }
        catch(Exception e)
        {
            messageTypeObject = MessageType.Unknown;
        }
        return messageTypeObject;
    }

    /**
     * Rebuilds a UUID from 16 bytes written by uuidToBytes by formatting them as hex from the last
     * byte to the first and inserting dashes, which yields the 8-4-4-4-12 text UUID.fromString
     * parses. messageLength must be 16 for that shape; the cursor advances by it.
     */
    public static UUID readUuid(byte[] message,int messageLength,int[] offset)
    {
        byte[] byteMessage = new byte[messageLength];
        System.arraycopy(message,offset[0],byteMessage,0,messageLength);

        StringBuilder guidText = new StringBuilder();
        for (int index = byteMessage.length; --index >= 0; )
        {
            guidText.append(String.format("%02x",byteMessage[index] + 256 & 0xFF));
            // Dashes go in after the bytes at indexes 12, 10, 8 and 6 are written, giving groups
            // of 4, 2, 2, 2 and 6 bytes.
            if (index == 6 || index == 8 || index == 10 || index == 12)
            {
                guidText.append("-");
            }
        }

        // With a length other than 16 the text no longer has the 8-4-4-4-12 shape that
        // UUID.fromString expects.
        UUID uuid = UUID.fromString(guidText.toString());

        offset[0] += messageLength;
        return uuid;
    }

    /**
     * Decodes a UTF-16 field whose length a prior readFieldHeader stored in lengthOfField[0].
     */
    public static String readString(byte[] message,int[] lengthOfField,int[] offset)
    {
        return readUtf16String(message,lengthOfField[0],offset);
    }

    /**
     * Decodes messageLength bytes at offset[0] as UTF-16 and advances past them. A leading byte
     * order mark in either order is kept and decides the byte order; without one, a mark for the
     * platform's native order is put in front, so on a little-endian machine unmarked bytes decode
     * as little-endian.
     */
    public static String readUtf16String(byte[] message, int messageLength, int[] offset)
    {
        Charset charset = Charset.forName("Unicode");
        int addedLeadingBytes = 2;

        // The length test keeps the mark check from reading a second byte of a 0- or 1-byte field.
        boolean isOrderMarkPresent = messageLength > 1 && isByteOrderMark(message[offset[0]],message[offset[0] + 1]);

        if (isOrderMarkPresent)
            addedLeadingBytes = 0;

        // Two leading bytes are reserved for a mark only when the data has none.
        byte[] fullMessage = new byte[messageLength + addedLeadingBytes];
        ByteOrder.nativeOrder();
        System.arraycopy(message,offset[0],fullMessage, isOrderMarkPresent ? 0 : 2, messageLength);
        if (!isOrderMarkPresent)
        {
            if (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN))
            {
                fullMessage[0] = (byte)0xfe;
                fullMessage[1] = (byte)0xff;
            }
            else
            {
                fullMessage[0] = (byte)0xff;
                fullMessage[1] = (byte)0xfe;
            }
        }
        // Strings produced by the encoders here begin with FE FF, so they decode as big-endian by
        // their own mark.
        String value = new String(fullMessage,charset);
        offset[0] += messageLength;
        return value;
    }

    /**
     * Reads one byte at offset[0], true when non-zero. It returns false without moving when fewer
     * than messageLength bytes remain, and otherwise consumes exactly one byte, matching the
     * 1-byte length from writeFlagField and addBooleanField.
     */
    public static boolean readBoolean(byte[] message,int messageLength,int[] offset)
    {
        boolean boolValue = false;

        if (message.length - offset[0] < messageLength)
            return false;

        int value = message[offset[0]++];

        if (value != 0)
            boolValue = true;

        return boolValue;
    }


    /**
     * Wraps received data in a message object chosen by type: Error becomes an ErrorReplyMessage;
     * the host, mobile host and SQL instance up or down notices and FilePartitionAdded become
     * RawDataMessage; HeartBeat becomes HeartbeatConfigMessage. Quit, Ack and every other type
     * become a plain BaseMessage.
     */
    public static BaseMessage createMessage(MessageType messageType,byte[] messageData)
    {
        BaseMessage netMessage = null;
        switch(messageType)
        {
            case Quit:
            {
                netMessage = new BaseMessage(messageData);
                break;
            }
            case Ack:
            {
                netMessage = new BaseMessage(messageData);
                break;
            }
            case Error:
            {
                netMessage = new ErrorReplyMessage(messageData);
                break;
            }
            case HostIsUp:
            {
                netMessage = new RawDataMessage(messageData);
                break;
            }
            case MobileHostIsUp:
            {
                netMessage = new RawDataMessage(messageData);
                break;
            }
            case MobileHostIsDown:
            {
                netMessage = new RawDataMessage(messageData);
                break;
            }
            case SqlInstanceIsUp:
            {
                netMessage = new RawDataMessage(messageData);
                break;
            }
            case SqlInstanceIsDown:
            {
                netMessage = new RawDataMessage(messageData);
                break;
            }
            case FilePartitionAdded:
            {
                netMessage = new RawDataMessage(messageData);
                break;
            }
            case HostIsDown:
            {
                netMessage = new RawDataMessage(messageData);
                break;
            }
            case HeartBeat:
            {
                netMessage = new HeartbeatConfigMessage(messageData);
                break;
            }
            default:
            {
                netMessage = new BaseMessage(messageData);
                break;
            }
        }
        return netMessage;
    }

    /**
     * Frame size: 3 magic bytes, 1 version byte, 4 type bytes and 4 length bytes; the body length
     * stored in the frame excludes these 12.
     */
    public static int getHeaderSize()
    {
        return 12;
    }

    /**
     * True for FE FF or FF FE, the two UTF-16 byte order marks.
     */
    public static boolean isByteOrderMark(byte byte1,byte byte2)
    {
        return (byte1 == (byte)0xFE && byte2 == (byte)0xFF || byte1 == (byte)0xFF && byte2 == (byte)0xFE);
    }

    /**
     * The 12-byte frame plus MessageNumber (12), TestId (12), RequestGuid (24) and LanguageLCID
     * (12): 12 + 12 + 12 + 24 + 12 = 72.
     */
    public static int getMessageBaseSize()
    {
        return 72;
    } //header + message number + test id + request guid + language

    /**
     * Each field header is a 4-byte type and a 4-byte length, so int, long and GUID fields cost
     * 12, 16 and 24 bytes.
     */
    public static int getFieldHeaderSize()
    {
        return 8;
    } //4 + 4

    /**
     * validateMessage reads the body length here, and patchLength writes into the four bytes just
     * before it.
     */
    public static int getLengthOffset()
    {
        return 8;
    } //3 + 1 + 4

    /**
     * In a standalone field block the length word follows the 4-byte type; validateGroupMessage
     * reads it at this offset.
     */
    public static int getGroupLengthOffset()
    {
        return 4;
    }
}

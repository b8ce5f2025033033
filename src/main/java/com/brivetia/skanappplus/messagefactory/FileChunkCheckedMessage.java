package com.brivetia.skanappplus.messagefactory;

/**
 * {@link FileChunkReplyMessage} backed by TLV payload carrying a file chunk with its offset and CRC32.
 */
public class FileChunkCheckedMessage extends BaseMessage implements FileChunkReplyMessage {
    /**
     * Database instance code blob.
     */
    private byte[] dbInstanceCode = new byte[24];
    /**
     * Optional chunk data bytes.
     */
    private byte[] chunkData;
    /**
     * User identifier associated with the transfer.
     */
    private int userId;
    /**
     * File number.
     */
    private int fileNumber;
    /**
     * Transfer id.
     */
    private int transferId;
    /**
     * Total file length in bytes.
     */
    private long fileLength;
    /**
     * Chunk length in bytes.
     */
    private long chunkLength;
    /**
     * Chunk index in the sequence.
     */
    private long chunkIndex;
    /**
     * Chunk byte offset in the transfer.
     */
    private long chunkOffset;
    /**
     * Total chunk count.
     */
    private long chunkCount;
    /**
     * CRC32 value.
     */
    private long crc32;
    /**
     * Source host name.
     */
    private String srcHostName;
    /**
     * Source path on the originating host.
     */
    private String srcPath;
    /**
     * Target host name.
     */
    private String trgHostName;
    /**
     * Target path on the destination host.
     */
    private String trgPath;
    /**
     * Source device id.
     */
    private String fromDeviceId;
    /**
     * Target device id.
     */
    private String toDeviceId;

    /**
     * Parses TLV fields from the chunk payload.
     *
     * @param data raw TLV data
     */
    public FileChunkCheckedMessage(byte[] data) {
        // Parsing starts at the offset left by the base constructor. Each field is an 8-byte type
        // and length header followed by the value.
        super(data);
        int dataLen = data.length;
        int[] valLenRef = new int[1];
        int[] offRef = new int[1];
        while (offset < dataLen) {
            // Cleared each round so a read that sets no length leaves 0 rather than the previous
            // field's length.
            valLenRef[0] = 0;
            int typeCode = MessageCodec.readFieldHeader(data, offset, dataLen, valLenRef);
            // A negative length, or one larger than the bytes left after the header, ends parsing.
            // Fields already read are kept.
            if (valLenRef[0] < 0 || valLenRef[0] > dataLen - offset - 8) {
                return;
            }
            // Example: a CRC32 field at offset 50 has its 8-byte value at 58..65, and the next
            // field starts at 66.
            offset += 8; // advance past type+length
            // The codec readers advance offRef past the value, and offset is copied back from it.
            offRef[0] = offset;

            switch (FieldType.fromValue(typeCode)) {
                case DbInstanceCode:
                    // Only an exact 24-byte value is copied. Other lengths leave the array
                    // unchanged.
                    if (valLenRef[0] != dbInstanceCode.length) {
                        offset += valLenRef[0];
                        break;
                    }
                    System.arraycopy(data, offset, dbInstanceCode, 0, dbInstanceCode.length);
                    offset += valLenRef[0];
                    break;
                case ChunkData:
                    // ChunkData is copied at whatever length the header gives, 0 included. It
                    // stays null when no such field arrives.
                    chunkData = new byte[valLenRef[0]];
                    System.arraycopy(data, offset, chunkData, 0, chunkData.length);
                    offset += valLenRef[0];
                    break;
                case SrcPath:
                    srcPath = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case TrgPath:
                    trgPath = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case UserId:
                    // Int fields need exactly 4 bytes. Any other size is skipped and the field
                    // keeps its previous value.
                    if (valLenRef[0] != 4) {
                        offset += valLenRef[0];
                        break;
                    }
                    userId = MessageCodec.readInt(data, offRef);
                    offset = offRef[0];
                    break;
                case FileNumber:
                    if (valLenRef[0] != 4) {
                        offset += valLenRef[0];
                        break;
                    }
                    fileNumber = MessageCodec.readInt(data, offRef);
                    offset = offRef[0];
                    break;
                case TransferId:
                    if (valLenRef[0] != 4) {
                        offset += valLenRef[0];
                        break;
                    }
                    transferId = MessageCodec.readInt(data, offRef);
                    offset = offRef[0];
                    break;
                case FileLength:
                    // Long fields need exactly 8 bytes. Otherwise they are skipped and stay 0
                    // unless set earlier.
                    if (valLenRef[0] != 8) {
                        offset += valLenRef[0];
                        break;
                    }
                    fileLength = MessageCodec.readLong(data, offRef);
                    offset = offRef[0];
                    break;
                case ChunkLength:
                    if (valLenRef[0] != 8) {
                        offset += valLenRef[0];
                        break;
                    }
                    chunkLength = MessageCodec.readLong(data, offRef);
                    offset = offRef[0];
                    break;
                case ChunkCount:
                    if (valLenRef[0] != 8) {
                        offset += valLenRef[0];
                        break;
                    }
                    chunkCount = MessageCodec.readLong(data, offRef);
                    offset = offRef[0];
                    break;
                case ChunkIndex:
                    if (valLenRef[0] != 8) {
                        offset += valLenRef[0];
                        break;
                    }
                    chunkIndex = MessageCodec.readLong(data, offRef);
                    offset = offRef[0];
                    break;
                case ChunkOffset:
                    // The chunk offset is read separately from the chunk index. No relation
                    // between the two is checked here.
                    if (valLenRef[0] != 8) {
                        offset += valLenRef[0];
                        break;
                    }
                    chunkOffset = MessageCodec.readLong(data, offRef);
                    offset = offRef[0];
                    break;
                case CRC32:
                    // The CRC32 arrives as an 8-byte long even though a CRC32 is 32 bits. Any
                    // other size is skipped, and the value stays 0 if no valid field follows.
                    if (valLenRef[0] != 8) {
                        offset += valLenRef[0];
                        break;
                    }
                    crc32 = MessageCodec.readLong(data, offRef);
                    offset = offRef[0];
                    break;
                case SrcHostName:
                    srcHostName = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case TrgHostName:
                    trgHostName = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case FromDeviceID:
                    fromDeviceId = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case ToDeviceID:
                    toDeviceId = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                // Unknown field types are stepped over by their length so later fields still line
                // up.
                default:
                    offset += valLenRef[0];
                    break;
            }
        }
    }

    /**
     * Returns the DB instance blob.
     *
     * @return db instance bytes
     */
    @Override
    public byte[] getDbInstanceCode() {
        // The internal array is returned, not a copy.
        return dbInstanceCode;
    }

    /**
     * Returns the chunk payload.
     *
     * @return chunk data bytes
     */
    @Override
    public byte[] getChunkData() {
        return chunkData;
    }

    /**
     * Returns the user identifier.
     *
     * @return user id
     */
    @Override
    public int getUserId() {
        return userId;
    }

    /**
     * Returns the total file length.
     *
     * @return file length bytes
     */
    @Override
    public long getFileLength() {
        return fileLength;
    }

    /**
     * Returns the chunk length.
     *
     * @return chunk length bytes
     */
    @Override
    public long getChunkLength() {
        return chunkLength;
    }

    /**
     * Returns the chunk index.
     *
     * @return chunk index
     */
    @Override
    public long getChunkIndex() {
        return chunkIndex;
    }

    /**
     * Returns the chunk offset.
     *
     * @return chunk offset
     */
    public long getChunkOffset() {
        return chunkOffset;
    }

    /**
     * Returns the CRC32 checksum.
     *
     * @return crc32 value
     */
    public long getCrc32() {
        return crc32;
    }

    /**
     * Returns the chunk count.
     *
     * @return chunk count
     */
    @Override
    public long getChunkCount() {
        return chunkCount;
    }

    /**
     * Returns the source host name.
     *
     * @return source host name
     */
    @Override
    public String getSrcHostName() {
        return srcHostName;
    }

    /**
     * Returns the source path.
     *
     * @return source path
     */
    @Override
    public String getSrcPath() {
        return srcPath;
    }

    /**
     * Returns the target host name.
     *
     * @return target host name
     */
    @Override
    public String getTrgHostName() {
        return trgHostName;
    }

    /**
     * Returns the target path.
     *
     * @return target path
     */
    @Override
    public String getTrgPath() {
        return trgPath;
    }

    /**
     * Returns the source device identifier.
     *
     * @return device id
     */
    @Override
    public String getFromDeviceId() {
        return fromDeviceId;
    }

    /**
     * Returns the destination device identifier.
     *
     * @return device id
     */
    @Override
    public String getToDeviceId() {
        return toDeviceId;
    }
}

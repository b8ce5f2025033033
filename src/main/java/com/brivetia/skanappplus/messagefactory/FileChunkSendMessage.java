package com.brivetia.skanappplus.messagefactory;

/**
 * {@link FileChunkMessage} backed by TLV payload for sending file chunks.
 */
public class FileChunkSendMessage extends BaseMessage implements FileChunkMessage, FileChunkInfo {
    /**
     * Database instance code blob.
     */
    private byte[] dbInstanceCode = new byte[24];
    /**
     * Binary chunk data.
     */
    private byte[] chunkData;
    /**
     * User identifier associated with the chunk.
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
     * Chunk index in the transfer sequence.
     */
    private long chunkIndex;
    /**
     * Total chunk count.
     */
    private long chunkCount;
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
     * Parses file chunk send metadata from TLV payload.
     *
     * @param data raw TLV bytes
     */
    public FileChunkSendMessage(byte[] data) {
        // Parsing starts at the offset left by the base constructor. Each field is an 8-byte type
        // and length header followed by the value.
        super(data);
        int dataLen = data.length;
        int[] valLenRef = new int[1];
        int[] offRef = new int[1];
        while (offset < dataLen) {
            // Cleared each round so a read that sets no length leaves 0 rather than the last
            // field's length.
            valLenRef[0] = 0;
            int typeCode = MessageCodec.readFieldHeader(data, offset, dataLen, valLenRef);
            // A negative length, or one past the bytes remaining after the header, ends parsing.
            // Fields already read are kept.
            if (valLenRef[0] < 0 || valLenRef[0] > dataLen - offset - 8) {
                return;
            }
            // Example: a ChunkIndex field at offset 30 has its 8-byte value at 38..45, and the
            // next field starts at 46.
            offset += 8; // advance past type+length
            // The codec readers advance offRef, and offset is copied back from it after each read.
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
                    // ChunkData is taken at whatever length the header gives, 0 included.
                    // chunkLength is read separately and is not compared with it here.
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
     * @return db instance
     */
    @Override
    public byte[] getDbInstanceCode() {
        // The internal array is returned, not a copy.
        return dbInstanceCode;
    }

    /**
     * Returns the chunk payload.
     *
     * @return chunk data
     */
    @Override
    public byte[] getChunkData() {
        // This is null when no ChunkData field arrived, and an empty array for a zero-length one.
        return chunkData;
    }

    /**
     * Returns the chunk bytes as {@link FileChunkInfo} hands them on.
     *
     * @return chunk data
     */
    @Override
    public byte[] getPayload() {
        return getChunkData();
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
     * @return chunk size bytes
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
     * Returns the total chunk count.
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

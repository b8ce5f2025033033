/*
 * Computes the CRC-32 that ends each PNG chunk and offers big-endian readers and writers for chunk
 * fields. The 256-entry table is built from the reflected polynomial 0xEDB88320. Though static, it
 * is filled only by the constructor, so an instance must exist before appendChunkCrc gives correct
 * sums. appendChunkCrc takes the offset of the chunk's type field and the data length, hashes type
 * and data, and writes the checksum right after them.
 */
package com.brivetia.skanappplus.pdf;

public class PngChunkCrc {
    public static class BigEndianCodec {
        public static int readInt(byte[] data, int offset) {
            int value = ((data[offset] & 0xFF) << 24) |
                    ((data[offset + 1] & 0xFF) << 16) |
                    ((data[offset + 2] & 0xFF) << 8) |
                    (data[offset + 3] & 0xFF);
            return value;
        }

        public static int readUnsignedShort(byte[] data, int offset) {
            int value = ((data[offset] & 0xFF) << 8) |
                    (data[offset + 1] & 0xFF);
            return value & 0xFFFF;
        }

        public static int readUnsignedByte(byte[] data, int offset) {
            return data[offset] & 0xFF;
        }

        /**
         * Writes the high byte first at counter.count and advances the counter by 4, so 0x12345678
         * becomes 12 34 56 78.
         */
        public static void writeInt(int value, byte[] buffer, ImageCounter counter) {
            for (int index = 3; index >= 0; index--) {
                buffer[counter.count + index] = (byte) value;
                value = value >> 8;
            }
            counter.count += 4;
        }

        /**
         * Unlike writeInt and writeByte, this writer takes a plain offset and advances no counter.
         */
        public static void writeShort(int value, byte[] buffer, int offset) {
            for (int index = 1; index >= 0; index--) {
                buffer[offset + index] = (byte) value;
                value = value >> 8;
            }
        }

        public static void writeByte(int value, byte[] buffer, ImageCounter counter) {
            buffer[counter.count++] = (byte) value;
        }
    }
    /**
     * Chunk types are four ASCII bytes read as one big-endian int; 13 is the fixed IHDR data
     * length.
     */
    public static final int
            chunkHeaderSize = 8,
            lengthFieldSize = 4,
            typeFieldSize = 4,
            crcFieldSize = 4,
            ihdrDataSize = 13,
            emptyDataSize = 0,
            ihdrType = 0x49484452,
            idatType = 0x49444154,
            iendType = 0x49454E44;
    static int[] crcTable = new int[256];

    public PngChunkCrc() {
        buildCrcTable();
    }

    private void buildCrcTable() {
        for (int count = 0; count < 256; count++) {
            int value = count;
            for (int index = 0; index < 8; index++) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ (value >>> 1);
                } else {
                    value = value >>> 1;
                }
            }
            crcTable[count] = value;
        }
    }
    public void appendChunkCrc(byte[] buffer, int offset, int length) {
        // The register starts at all ones and is inverted at the end, as CRC-32 requires.
        int crc = 0xffffffff;
        for (int index = offset; index < offset + PngChunkCrc.typeFieldSize + length; index++) {
            // The mask after the XOR keeps the table index in 0..255 even though buffer bytes are
            // signed.
            crc = crcTable[(crc ^ buffer[index]) & 0xff] ^ (crc >>> 8);
        }
        crc = ~crc;
        // Example: with the type at offset 4 and 13 data bytes, the CRC goes to bytes 21 through
        // 24.
        ImageCounter counter = new ImageCounter(offset + PngChunkCrc.typeFieldSize + length);
        PngChunkCrc.BigEndianCodec.writeInt(crc, buffer, counter);
    }
}

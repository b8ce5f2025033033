package com.brivetia.skanappplus.messagefactory;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class FileRecord2 implements SessionState {

    private int imageId;
    private long fileLength, fileNumber;
    private UUID partitionGuid, fileGuid;
    private byte[] fileData;
    private String path, fileName, fileExtension;
    private long modifiedTimestamp;
    private int fileOrderNumber;
    private boolean deleteFile;
    private String lastError = "";
    private ArrayList<HandshakeHostMessage> frames = new ArrayList<HandshakeHostMessage>();

    public FileRecord2() {
        super();
    }

    private boolean finished;

    private int padding;

    public FileRecord2(String path) {
        super();
        this.path = path;
        File file = new File(path);
        SimpleDateFormat lastDateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date date = new Date();
        this.modifiedTimestamp = Long.parseLong(lastDateTime.format(date));
        this.fileName = file.getName();
        this.fileExtension = "";
        int index = this.fileName.lastIndexOf(".");
        if (index >= 0) {
            this.fileExtension = this.fileName.substring(index + 1);
        }
        this.fileGuid = java.util.UUID.randomUUID();
        this.fileLength = file.length();
        this.frames.add(new HandshakeHostMessage(0, 0));
        this.fileOrderNumber = 1;
        this.imageId = 0;
        this.fileNumber = 0;
        this.deleteFile = false;
        this.finished = false;
    }

    @Override
    public void setFrameAngle(int index, int value) {
        this.frames.get(index).setAngleDegrees(value);
    }

    @Override
    public String getFramesAnglesCsv() {
        StringBuilder data = new StringBuilder();
        for (int i1 = 0; i1 < this.frames.size(); ++i1) {
            HandshakeHostMessage frame = this.frames.get(i1);
            int frameNumber = frame.getFrameNumber();
            int angleDegrees = frame.getAngleDegrees();
            data.append(Integer.toString(frameNumber) + "." + Integer.toString(angleDegrees) + ",");
        }
        return data.toString();
    }

    @Override
    public int getFileOrderNumber() {
        return this.fileOrderNumber;
    }

    @Override
    public void setFileOrderNumber(int value) {
        this.fileOrderNumber = value;
    }

    @Override
    public int getImageId() {
        return this.imageId;
    }

    @Override
    public void setImageId(int value) {
        this.imageId = value;
    }

    @Override
    public boolean isDeleteFile() {
        return this.deleteFile;
    }

    @Override
    public void setDeleteFile() {
        this.deleteFile = true;
    }

    @Override
    public boolean isFinished() {
        return this.finished;
    }

    @Override
    public void finish() {
        this.finished = true;
    }

    @Override
    public void setFramesAnglesCsv(String values) {
        this.frames.clear();
        String[] items = values.split(",");
        for (int i1 = 0; i1 < items.length; ++i1) {
            if (!items[i1].isEmpty()) {
                String[] token = items[i1].split("\\.");
                this.frames.add(new HandshakeHostMessage(Integer.parseInt(token[0]), Integer.parseInt(token[1])));
            }
        }
    }

    @Override
    public int getFrameCount() {
        return this.frames.size();
    }

    @Override
    public long getFileLength() {
        return this.fileLength;
    }

    @Override
    public long getModifiedTimestamp() {
        return this.modifiedTimestamp;
    }

    @Override
    public long getFileNumber() {
        return this.fileNumber;
    }

    @Override
    public void setFileNumber(long value) {
        this.fileNumber = value;
    }

    @Override
    public UUID getFileGuid() {
        return this.fileGuid;
    }

    @Override
    public void setFileGuid(UUID fileGuid) {
        this.fileGuid = fileGuid;
    }

    @Override
    public UUID getPartitionGuid() {
        return this.partitionGuid;
    }

    @Override
    public void setPartitionGuid(UUID partitionGuid) {
        this.partitionGuid = partitionGuid;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public String getFileExtension() {
        return this.fileExtension;
    }

    @Override
    public String getFileName() {
        return this.fileName;
    }

    @Override
    public byte[] getFileData() {
        return this.fileData;
    }

    @Override
    public byte[] getPayload() {
        ArrayList<byte[]> array = new ArrayList<byte[]>();
        int[] offset = new int[]{0};
        int headerPosition = MessageCodec.addRawIntField(FieldType.ContentBlob, 0, array, offset);
        MessageCodec.addStringField(FieldType.Path, this.getPath(), array, offset);
        MessageCodec.addStringField(FieldType.FileName, this.getFileName(), array, offset);
        MessageCodec.addStringField(FieldType.FileExtension, this.getFileExtension(), array, offset);
        MessageCodec.addLongField(FieldType.FileLength, this.getFileLength(), array, offset);
        MessageCodec.addLongField(FieldType.FileYyyyMmDdHhMmSs, this.getModifiedTimestamp(), array, offset);
        MessageCodec.addLongField(FieldType.FileNumber, this.getFileNumber(), array, offset);
        if (this.getFileGuid() != null) {
            MessageCodec.addGuidField(FieldType.FileGuid, this.getFileGuid(), array, offset);
        }
        if (this.getPartitionGuid() != null) {
            MessageCodec.addGuidField(FieldType.FilePartitionGuid, this.getPartitionGuid(), array, offset);
        }
        MessageCodec.addIntField(FieldType.FrameCount, this.getFrameCount(), array, offset);
        MessageCodec.addStringField(FieldType.FramesAnglesCSV, this.getFramesAnglesCsv(), array, offset);
        MessageCodec.addIntField(FieldType.FileOrderNumber, this.getFileOrderNumber(), array, offset);
        MessageCodec.addIntField(FieldType.ImageId, this.getImageId(), array, offset);
        MessageCodec.addIntField(FieldType.DeleteFile, this.isDeleteFile() ? 1 : 0, array, offset);
        if (this.getImageId() == 0 || !this.isDeleteFile() && !this.isFinished()) {
            this.fileData = new byte[(int) this.fileLength];
            File file = new File(this.path);
            FileInputStream fi;
            try {
                fi = new FileInputStream(file);
                fi.read(this.fileData);
                fi.close();
            } catch (Exception ex0) {
                this.lastError = ex0.getLocalizedMessage();
                return null;
            }
        }
        if (this.fileData != null && this.fileData.length > 0) {
            MessageCodec.addBytesField(FieldType.FileData, this.fileData, array, offset);
        }
        // fill in the blob length now that the total size is known
        MessageCodec.patchLength(array.get(headerPosition), new int[]{offset[0] - MessageCodec.getFieldHeaderSize()});
        byte[] buffer = new byte[offset[0]];
        int index = 0;
        for (int i1 = 0; i1 < array.size(); ++i1) {
            System.arraycopy(array.get(i1), 0, buffer, index, array.get(i1).length);
            index += array.get(i1).length;
        }
        try {
            MessageCodec.validateGroupMessage(buffer);
            return buffer;
        } catch (Exception ex1) {
            this.lastError = ex1.getLocalizedMessage();
            return null;
        }
    }

    @Override
    public boolean loadFromBytes(byte[] value) {
        int end = value.length;
        int[] length = new int[1];
        int[] offset = new int[1];
        int position = 0;
        while (position < end) {
            length[0] = 0;
            int field = MessageCodec.readFieldHeader(value, position, end, length);
            if (length[0] < 0 || length[0] + position + 8 > end) {
                return false;
            }
            offset[0] = (position += 8);
            FieldType fieldType = FieldType.fromValue(field);
            switch (fieldType) {
                case FileLength:
                    if (length[0] != 8) {
                        position += length[0];
                        continue;
                    }
                    this.fileLength = MessageCodec.readLong(value, offset);
                    position = offset[0];
                    continue;
                case FileNumber:
                    if (length[0] != 8) {
                        position += length[0];
                        continue;
                    }
                    this.fileNumber = MessageCodec.readLong(value, offset);
                    position = offset[0];
                    continue;
                case FileGuid:
                    this.fileGuid = MessageCodec.readUuid(value, length[0], offset);
                    position = offset[0];
                    continue;
                case FilePartitionGuid:
                    this.partitionGuid = MessageCodec.readUuid(value, length[0], offset);
                    position = offset[0];
                    continue;
                case FileYyyyMmDdHhMmSs:
                    if (length[0] != 8) {
                        position += length[0];
                        continue;
                    }
                    this.modifiedTimestamp = MessageCodec.readLong(value, offset);
                    position = offset[0];
                    continue;
                case Path:
                    String path = MessageCodec.readString(value, length, offset);
                    this.path = path;
                    position = offset[0];
                    continue;
                case FileName:
                    String fileName = MessageCodec.readString(value, length, offset);
                    this.fileName = fileName;
                    position = offset[0];
                    continue;
                case FileExtension:
                    String fileExtension = MessageCodec.readString(value, length, offset);
                    this.fileExtension = fileExtension;
                    position = offset[0];
                    continue;
                case FileOrderNumber:
                    if (length[0] != 4) {
                        position += length[0];
                        continue;
                    }
                    this.fileOrderNumber = MessageCodec.readInt(value, offset);
                    position = offset[0];
                    continue;
                case ImageId:
                    if (length[0] != 4) {
                        position += length[0];
                        continue;
                    }
                    this.imageId = MessageCodec.readInt(value, offset);
                    position = offset[0];
                    continue;
                case DeleteFile:
                    if (length[0] != 4) {
                        position += length[0];
                        continue;
                    }
                    int deleteFlag = MessageCodec.readInt(value, offset);
                    position = offset[0];
                    if (deleteFlag == 1) {
                        this.deleteFile = true;
                    }
                    continue;
                case FrameCount:
                    if (length[0] != 4) {
                        position += length[0];
                        continue;
                    }
                    MessageCodec.readInt(value, offset);
                    position = offset[0];
                    continue;
                case FramesAnglesCSV:
                    MessageCodec.readString(value, length, offset);
                    position = offset[0];
                    continue;
                case FileData:
                    if (length[0] <= 0) {
                        continue;
                    }
                    this.fileData = new byte[length[0]];
                    System.arraycopy(value, position, this.fileData, 0, this.fileData.length);
                    position += length[0];
                    continue;
                case ContentBlob:
                    continue;
                default:
                    position += length[0];
                    continue;
            }
        }
        return true;
    }

}

package com.brivetia.skanappplus.messagefactory;

import java.util.ArrayList;

public class CategoryValue implements CategoryReader {

    private int categoryId, languageLcid;
    private String name, valueText, typeCsv;
    private CategoryType categoryType;
    private Object value;

    public CategoryValue(CategoryType categoryType, int languageLcid, int categoryId, String name, String value, String typeCsv) {
        this.categoryType = categoryType;
        this.categoryId = categoryId;
        this.languageLcid = languageLcid;
        this.name = name;
        this.valueText = value;
        this.typeCsv = typeCsv;
    }

    public CategoryValue() {
        this.categoryType = CategoryType.Unknown;
        this.categoryId = 0;
        this.languageLcid = 1033;
        this.name = "";
        this.valueText = "";
        this.typeCsv = "";
    }

    @Override
    public CategoryType getType() {
        return this.categoryType;
    }

    @Override
    public int getCategoryId() {
        return this.categoryId;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public void setValue(Object context) {
        this.value = context;
    }

    @Override
    public int getLanguageLcid() {
        return this.languageLcid;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValueText() {
        return this.valueText;
    }

    @Override
    public byte[] buildPayload() throws Exception {
        ArrayList<byte[]> array = new ArrayList<byte[]>();
        int[] offset = new int[]{0};
        int headerPosition = MessageCodec.addRawIntField(FieldType.CategoryValueBlob, 0, array, offset);
        MessageCodec.addIntField(FieldType.CategoryId, this.getCategoryId(), array, offset);
        MessageCodec.addIntField(FieldType.CategoryTypeId, this.getType().getValue(), array, offset);
        MessageCodec.addIntField(FieldType.LanguageLCID, this.getLanguageLcid(), array, offset);
        MessageCodec.addStringField(FieldType.CategoryName, this.getName(), array, offset);
        if (!this.typeCsv.isEmpty()) {
            MessageCodec.addStringField(FieldType.CategoryTypeCSV, this.typeCsv, array, offset);
        }
        if (this.getType() == CategoryType.Date) {
            MessageCodec.addStringField(FieldType.Value, this.getValue().toString(), array, offset);
        } else {
            MessageCodec.addStringField(FieldType.Value, this.getValueText(), array, offset);
        }
        // fill in the blob length now that the total size is known
        MessageCodec.patchLength(array.get(headerPosition), new int[]{offset[0] - MessageCodec.getFieldHeaderSize()});
        byte[] buffer = new byte[offset[0]];
        int index = 0;
        for (int i1 = 0; i1 < array.size(); ++i1) {
            System.arraycopy(array.get(i1), 0, buffer, index, array.get(i1).length);
            index += array.get(i1).length;
        }
        MessageCodec.validateGroupMessage(buffer);
        return buffer;
    }

    @Override
    public boolean loadFromBytes(byte[] data) {
        int[] offset = new int[]{0};
        int end = data.length;
        while (end - offset[0] >= MessageCodec.getFieldHeaderSize()) {
            int field = MessageCodec.readInt(data, offset);
            int length = MessageCodec.readInt(data, offset);
            FieldType fieldType = MessageCodec.toFieldType(field);
            if (offset[0] + length > end) {
                return false;
            }
            if (length == 0) {
                offset[0] += length;
                continue;
            }
            switch (fieldType) {
                case CategoryValueBlob:
                    if (length != end - offset[0]) {
                        return false;
                    }
                    continue;
                case CategoryName:
                    String categoryName = MessageCodec.readUtf16String(data, length, offset);
                    this.name = categoryName;
                    continue;
                case Value:
                    String categoryValue = MessageCodec.readUtf16String(data, length, offset);
                    this.valueText = categoryValue;
                    continue;
                case CategoryId:
                    int categoryId = MessageCodec.readInt(data, offset);
                    this.categoryId = categoryId;
                    continue;
                case LanguageLCID:
                    int lcid = MessageCodec.readInt(data, offset);
                    this.languageLcid = lcid;
                    continue;
                case CategoryTypeId:
                    int categoryTypeId = MessageCodec.readInt(data, offset);
                    CategoryType type = CategoryType.fromValue(categoryTypeId);
                    this.categoryType = type != null ? type : CategoryType.Unknown;
                    continue;
                default:
                    offset[0] += length;
                    continue;
            }
        }
        return true;
    }
}

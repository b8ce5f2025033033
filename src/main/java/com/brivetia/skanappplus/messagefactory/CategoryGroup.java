package com.brivetia.skanappplus.messagefactory;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CategoryGroup extends CategoryInfoImpl implements CategoryCollection {

    private Hashtable<Integer, Integer> itemIndexById = new Hashtable<Integer, Integer>();
    private Hashtable<Integer, String> itemDescriptions = new Hashtable<Integer, String>();
    private List<Category> items = new ArrayList<Category>();
    private String itemsCsv = "";
    private String itemDescriptionsCsv = "";

    public CategoryGroup() {
        super();
    }

    public CategoryGroup(int languageLcid, int id, String label) {
        super();
        this.setId(id);
        this.setLanguageLcid(languageLcid);
        this.setLabel(label);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public boolean removeCategory(int id) {
        for (int i = 0; i < this.items.size(); ++i) {
            Category category = this.items.get(i);
            int categoryId = category.getId();
            if (categoryId == id) {
                this.items.remove(category);
                this.itemIndexById.remove(id);
                return true;
            }
        }
        return false;
    }

    @Override
    public String getItemsCsv() {
        if (this.items.size() == 0) {
            return this.itemsCsv;
        }
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < this.items.size(); ++i) {
            items.append("." + Integer.toString(this.items.get(i).getId()) + ";");
        }
        return items.toString();
    }

    @Override
    public String getItemDescriptionsCsv() {
        if (this.itemDescriptions.size() == 0) {
            return this.itemDescriptionsCsv;
        }
        StringBuilder itemDescriptions = new StringBuilder();
        for (int i = 0; i < this.items.size(); ++i) {
            int id = this.items.get(i).getId();
            if (this.itemDescriptions.containsKey(id)) {
                String s = this.itemDescriptions.get(id);
                itemDescriptions.append("." + String.valueOf(id) + "^" + s + ";");
            }
        }
        return itemDescriptions.toString();
    }

    @Override
    public void addCategory(Category category) {
        if (!this.itemIndexById.containsKey(category.getId())) {
            this.itemIndexById.put(category.getId(), this.items.size());
            this.items.add(category);
        }
    }

    public void putItemDescription(int id, String value) {
        if (!this.itemDescriptions.containsKey(id)) {
            this.itemDescriptions.put(id, value);
        }
    }

    @Override
    public String getCategoryName(int categoryId) {
        if (this.itemDescriptions.containsKey(categoryId)) {
            return this.itemDescriptions.get(categoryId);
        }
        return "";
    }

    @Override
    public void loadCategories(Hashtable<Integer, Category> categoryMap, String value) {
        if (value.isEmpty()) {
            return;
        }
        this.itemsCsv = value;
        String[] items = value.split(";"); // split into parts
        for (int i = 0; i < items.length; ++i) {
            if (!items[i].isEmpty()) {
                String idText = items[i].replace('.', ' ').trim();
                int categoryId = Integer.parseInt(idText);
                if (categoryMap.containsKey(categoryId)) {
                    this.addCategory(categoryMap.get(categoryId));
                }
            }
        }
    }

    @Override
    public void loadCategoryDescriptions(Hashtable<Integer, Category> categoryDefaultsMap, String value) {
        if (value.isEmpty()) {
            return;
        }
        this.itemDescriptionsCsv = value;
        String[] items = value.split(";", 100); // split into at most 100 parts
        for (int i = 0; i < items.length; ++i) {
            if (!items[i].isEmpty()) {
                String[] item = items[i].split("\\^");
                if (item.length == 2) {
                    String idText = item[0];
                    idText = idText.substring(1);
                    String desc = item[1];
                    int id = Integer.parseInt(idText);
                    this.putItemDescription(id, desc);
                }
            }
        }
    }

    @Override
    public boolean containsCategory(int value) {
        return this.itemIndexById.containsKey(value);
    }

    @Override
    public int[] getIds() {
        int[] ids = new int[this.items.size()];
        for (int i = 0, j = 0; i < this.items.size(); ++i, ++j) {
            ids[j] = this.items.get(i).getId();
        }
        return ids;
    }

    @Override
    public void clearCategories() {
        this.items.clear();
        this.itemIndexById.clear();
        this.itemDescriptions.clear();
        this.itemsCsv = "";
        this.itemDescriptionsCsv = "";
    }

    @Override
    public byte[] toBytes() {
        List<byte[]> blobs = new ArrayList<byte[]>();
        int blobLength = 0;
        for (int index = 0; index < this.items.size(); ++index) {
            byte[] blob = this.items.get(index).getData();
            blobLength += blob.length + MessageCodec.getFieldHeaderSize();
            blobs.add(blob);
        }
        Charset charset = Charset.forName("Unicode");
        byte[] groupName = this.getLabel().isEmpty() ? null : MessageCodec.copyIfByteOrderMark((this.getLabel().getBytes(charset)));
        byte[] groupDesc = this.getSummary().isEmpty() ? null : MessageCodec.copyIfByteOrderMark((this.getSummary().getBytes(charset)));
        byte[] itemsCsvBytes = this.getItemsCsv().isEmpty() ? null : MessageCodec.copyIfByteOrderMark((this.getItemsCsv().getBytes(charset)));
        byte[] itemDescriptionsCsvBytes = this.getItemDescriptionsCsv().isEmpty() ? null : MessageCodec.copyIfByteOrderMark((this.getItemDescriptionsCsv().getBytes(charset)));

        byte[] buffer = new byte[MessageCodec.getFieldHeaderSize() + 4 + 1
            + MessageCodec.getFieldHeaderSize() + 4
            + MessageCodec.getFieldHeaderSize() + 4
            + MessageCodec.getFieldHeaderSize() + 4
            + MessageCodec.getFieldHeaderSize() + 4
            + MessageCodec.getFieldHeaderSize()
            + (groupName == null ? 0 : MessageCodec.getFieldHeaderSize() + (groupName.length)) // categoryGroupName
            + (groupDesc == null ? 0 : MessageCodec.getFieldHeaderSize() + (groupDesc.length)) // categoryGroupDesc
            + (itemsCsvBytes == null ? 0 : MessageCodec.getFieldHeaderSize() + (itemsCsvBytes.length))
            + (itemDescriptionsCsvBytes == null ? 0 : MessageCodec.getFieldHeaderSize() + (itemDescriptionsCsvBytes.length))
            + blobLength];

        int[] offset = new int[]{0};
        int bufferLength = buffer.length;
        int headerSize = MessageCodec.getFieldHeaderSize();
                
        MessageCodec.writeIntField(FieldType.CategoryGroupId.getValue(), this.getId(), buffer, offset);
        MessageCodec.writeIntField(FieldType.PrivacyTypeId.getValue(), this.getPrivacyType().getValue(), buffer, offset);
        MessageCodec.writeIntField(FieldType.VisibleToGroupId.getValue(), this.getVisibleToGroupId(), buffer, offset);
        MessageCodec.writeIntField(FieldType.SortOrderId.getValue(), this.getSortOrder(), buffer, offset);
        MessageCodec.writeFlagField(FieldType.CanBeTranslated.getValue(), this.canBeTranslated ? (byte) 0x1 : 0x0 , buffer, offset);
        MessageCodec.writeIntField(FieldType.LanguageLCID.getValue(), this.getLanguageLcid(), buffer, offset);
        if (null != groupName) {
            MessageCodec.writeBytesField(FieldType.CategoryGroupName.getValue(), groupName, buffer, offset);
        }
        if (null != groupDesc) {
            MessageCodec.writeBytesField(FieldType.CategoryGroupDesc.getValue(), groupDesc, buffer, offset);
        }
        for (int i = 0; i < blobs.size(); ++i) {
            MessageCodec.writeBytesField(FieldType.CategoryBlob.getValue(), blobs.get(i), buffer, offset);
        }
        if (null != itemsCsvBytes) {
            MessageCodec.writeBytesField(FieldType.CategoryGroupCSV.getValue(), itemsCsvBytes, buffer, offset);
        }
        if (null != itemDescriptionsCsvBytes) {
            MessageCodec.writeBytesField(FieldType.CategoryGroupDefaultCSV.getValue(), itemDescriptionsCsvBytes, buffer, offset);
        }
       
        return buffer;
    }

    @Override
    public boolean loadFromBytes(byte[] data) {
        int[] offset = new int[]{0};
        int end = data.length;
        Hashtable<Integer, Category> categories = new Hashtable<Integer, Category>();
        while (end - offset[0] >= MessageCodec.getFieldHeaderSize()) {
            int field = MessageCodec.readInt(data, offset);
            int length = MessageCodec.readInt(data, offset);
            FieldType fieldType = MessageCodec.toFieldType(field);
            if (offset[0] + length > end) {
                return false;
            }
            if (length == 0) {
                continue;
            }
            switch (fieldType) {
                case CategoryGroupId:
                    if (length != 4) {
                        offset[0] += length;
                        continue;
                    }
                    int groupId = MessageCodec.readInt(data, offset);
                    this.setId(groupId);
                    continue;
                case CategoryBuiltInId:
                    if (length != 4) {
                        offset[0] += length;
                        continue;
                    }
                    int builtInTypeId = MessageCodec.readInt(data, offset);
                    try {
                        this.builtInType = CategoryBuiltInType.fromValue(builtInTypeId);
                    } catch (Exception ex0) {
                        this.builtInType = CategoryBuiltInType.Custom;
                    }
                    continue;
                case PrivacyTypeId:
                    if (length != 4) {
                        offset[0] += length;
                        continue;
                    }
                    int privacyTypeId = MessageCodec.readInt(data, offset);
                    try {
                        this.setPrivacyType(PrivacyType.fromValue(privacyTypeId));
                    } catch (Exception ex0) {
                        this.setPrivacyType(PrivacyType.Private);
                    }
                    continue;
                case LanguageLCID:
                    if (length != 4) {
                        offset[0] += length;
                        continue;
                    }
                    int languageLcid = MessageCodec.readInt(data, offset);
                    this.setLanguageLcid(languageLcid);
                    continue;
                case VisibleToGroupId:
                    if (length != 4) {
                        offset[0] += length;
                        continue;
                    }
                    int visibleToGroupId = MessageCodec.readInt(data, offset);
                    this.setVisibleToGroupId(visibleToGroupId);
                    continue;
                case SortOrderId:
                    if (length != 4) {
                        offset[0] += length;
                        continue;
                    }
                    int sortOrder = MessageCodec.readInt(data, offset);
                    this.setSortOrder(sortOrder);
                    continue;
                case CanBeTranslated:
                    if (length != 1) {
                        offset[0] += length;
                        continue;
                    }
                    byte canBeTranslatedFlag = data[offset[0]++];
                    this.canBeTranslated = (canBeTranslatedFlag == 0x1);
                    continue;
                case CategoryGroupName:
                    String groupName = MessageCodec.readUtf16String(data, length, offset);
                    this.setLabel(groupName);
                    continue;
                case CategoryGroupDesc:
                    String groupDesc = MessageCodec.readUtf16String(data, length, offset);
                    this.setSummary(groupDesc);
                    continue;
                case CategoryBuiltInCode:
                    String builtInCode = MessageCodec.readUtf16String(data, length, offset);
                    this.builtInCode = builtInCode;
                    continue;
                case CategoryTypeCode:
                    String categoryTypeCode = MessageCodec.readUtf16String(data, length, offset);
                    this.setTypeCode(categoryTypeCode);
                    continue;
                case CategoryTypeDescCode:
                    String categoryTypeDescCode = MessageCodec.readUtf16String(data, length, offset);
                    this.setTypeDescCode(categoryTypeDescCode);
                    continue;
                case VisibleToGroupName:
                    String minimumRoleDesc = MessageCodec.readUtf16String(data, length, offset);
                    this.setVisibleToGroupName(minimumRoleDesc);
                    continue;
                case CategoryGroupCSV:
                    String groupValues = MessageCodec.readUtf16String(data, length, offset);
                    this.loadCategories(categories, groupValues);
                    continue;
                case CategoryGroupDefaultCSV:
                    String groupDefaults = MessageCodec.readUtf16String(data, length, offset);
                    this.loadCategoryDescriptions(categories, groupDefaults);
                    continue;
                case CategoryBlob:
                    byte[] categoryData = MessageCodec.readBytes(data, length, offset);
                    Category category = new CategoryImpl();
                    if (category.loadFromBytes(categoryData)) {
                        this.addCategory(category);
                        categories.put(category.getId(), category);
                    }
                    continue;
                default:
                    offset[0] += length;
                    continue;
            }
        }
        return true;
    }
}

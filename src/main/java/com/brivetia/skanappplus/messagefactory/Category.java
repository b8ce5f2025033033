/*
 * Extends CategoryAttributes with a typed value: a type and a numeric type id, a default value,
 * enum values as text, an array and XML, raw data, payload and extra objects, loading from bytes,
 * and copyTo into another Category.
 */
package com.brivetia.skanappplus.messagefactory;

public interface Category extends CategoryAttributes {
        CategoryType getType();
        String getDefaultValue();
        String getEnumValues();
        byte[] getData();
        String[] getEnumValueArray();
        Object getPayload();
        void setDefaultValue(String defaultValue);
        void setEnumValues(String enumValues);
        void setType(CategoryType type);
        void setPayload(Object payload);
        String getEnumValuesXml();
        void copyTo(Category target);
        void setTypeId(int value);
        int getTypeId();
        void setExtra(Object extra);
        Object getExtra();
        boolean loadFromBytes(byte[] data);
}

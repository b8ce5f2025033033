package com.brivetia.skanappplus.messagefactory;

public interface Category extends CategoryAttributes {
        CategoryType getType();
        String getTitle();
        String getSubtitle();
        byte[] getData();
        String[] getTags();
        Object getPayload();
        void setTitle(String title);
        void setSubtitle(String subtitle);
        void setType(CategoryType type);
        void setPayload(Object payload);
        String getIdentifier();
        void copyTo(Category target);
        void setTypeId(int value);
        int getTypeId();
        void setExtra(Object extra);
        Object getExtra();
        boolean loadFromBytes(byte[] data);
}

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
        void setSortKey(int value);
        int getSortKey();
        void setExtra(Object extra);
        Object getExtra();
        boolean loadFromBytes(byte[] data);
}

package com.brivetia.skanappplus.messagefactory;

public interface CategoryAttributes {
    @Override
    String toString();

    String getDescription();
    String getKey();
    String getSummary();
    String getName();
    String getIconName();
    String getLabel();
    int getId();
    int getVersion();
    int getFlags();
    boolean isHidden();
    boolean isEnabled();
    PrivacyType getPrivacyType();
    CategoryBuiltInType getBuiltInType();
    int getLevel();

    void setPrivacyType(PrivacyType privacyType);
    void setColor(int color);
    void setDescription(String description);
    void setSummary(String summary);
    void setIconName(String iconName);
    void setIconResId(int iconResId);
    void setName(String name);
    void setBuiltInType(CategoryBuiltInType builtInType);
    void setCount(int count);
    void setKey(String key);
    void setLabel(String label);
    void setPosition(int position);
}

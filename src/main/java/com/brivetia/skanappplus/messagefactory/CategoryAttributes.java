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
    void setFlags(int flags);
    void setDescription(String description);
    void setLabel(String label);
    void setKey(String key);
    void setId(int id);
    void setName(String name);
    void setBuiltInType(CategoryBuiltInType builtInType);
    void setLevel(int level);
    void setSummary(String summary);
    void setIconName(String iconName);
    void setVersion(int version);
}

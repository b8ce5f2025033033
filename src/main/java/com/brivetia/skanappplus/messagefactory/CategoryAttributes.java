/*
 * Declares the descriptive fields that Category and CategoryCollection share: id, label, summary,
 * type and built-in codes, sort order, language, visibility group, privacy and built-in type, with
 * a setter for most of them.
 */
package com.brivetia.skanappplus.messagefactory;

public interface CategoryAttributes {
    @Override
    String toString();

    String getVisibleToGroupName();
    String getBuiltInCode();
    String getSummary();
    String getTypeCode();
    String getTypeDescCode();
    String getLabel();
    int getId();
    int getSortOrder();
    int getLanguageLcid();
    /**
     * canBeTranslated and isEnabled have no setters in this interface, so they are read-only
     * through it.
     */
    boolean canBeTranslated();
    boolean isEnabled();
    PrivacyType getPrivacyType();
    CategoryBuiltInType getBuiltInType();
    int getVisibleToGroupId();

    void setPrivacyType(PrivacyType privacyType);
    void setLanguageLcid(int languageLcid);
    void setVisibleToGroupName(String visibleToGroupName);
    void setLabel(String label);
    void setBuiltInCode(String builtInCode);
    void setId(int id);
    void setTypeCode(String typeCode);
    void setBuiltInType(CategoryBuiltInType builtInType);
    void setVisibleToGroupId(int visibleToGroupId);
    void setSummary(String summary);
    void setTypeDescCode(String typeDescCode);
    void setSortOrder(int sortOrder);
}

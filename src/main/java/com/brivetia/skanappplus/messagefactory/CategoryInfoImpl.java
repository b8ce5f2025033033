package com.brivetia.skanappplus.messagefactory;

public class CategoryInfoImpl implements CategoryAttributes {

    protected boolean canBeTranslated;

    protected String builtInCode;
    private int sortOrder, visibleToGroupId, languageLcid;
    private final int reservedId = 0;
    private String categoryTypeCode = "", categoryTypeDescCode = "";
    private String categoryGroupName = "";
    private String categoryGroupDesc = "";
    private int categoryGroupId;
    private PrivacyType privacyType;
    protected CategoryBuiltInType builtInType;
    private String visibleToGroupName = "";

    public CategoryInfoImpl(int categoryGroupId, String categoryTypeCode, PrivacyType privacyType, CategoryBuiltInType builtInType) {
        this.categoryGroupId = categoryGroupId;
        this.categoryTypeCode = categoryTypeCode;
        this.privacyType = privacyType;
        this.builtInType = builtInType;
    }

    public CategoryInfoImpl() {
        this.categoryTypeCode = "";
        this.builtInType = CategoryBuiltInType.Custom;
        this.privacyType = PrivacyType.Private;
        this.categoryGroupId = 0;
        this.visibleToGroupName = "";
    }

    @Override
    public int getId() {
        return this.categoryGroupId;
    }

    @Override
    public void setId(int id) {
        this.categoryGroupId = id;
    }

    @Override
    public int getLanguageLcid() {
        return this.languageLcid;
    }

    @Override
    public void setLanguageLcid(int value) {
        this.languageLcid = value;
    }

    @Override
    public int getSortOrder() {
        return this.sortOrder;
    }

    @Override
    public void setSortOrder(int value) {
        this.sortOrder = value;
    }

    @Override
    public PrivacyType getPrivacyType() {
        return this.privacyType;
    }

    @Override
    public void setPrivacyType(PrivacyType value) {
        this.privacyType = value;
    }

    @Override
    public String getTypeCode() {
        return this.categoryTypeCode;
    }

    @Override
    public void setTypeCode(String value) {
        this.categoryTypeCode = value;
    }

    @Override
    public int getVisibleToGroupId() {
        return this.visibleToGroupId;
    }

    @Override
    public void setVisibleToGroupId(int value) {
        this.visibleToGroupId = value;
    }

    @Override
    public String getVisibleToGroupName() {
        return this.visibleToGroupName;
    }

    @Override
    public void setVisibleToGroupName(String value) {
        this.visibleToGroupName = value;
    }

    @Override
    public CategoryBuiltInType getBuiltInType() {
        return this.builtInType;
    }

    @Override
    public void setBuiltInType(CategoryBuiltInType value) {
        this.builtInType = value;
    }

    @Override
    public String getBuiltInCode() {
        return this.builtInCode;
    }

    @Override
    public void setBuiltInCode(String value) {
        this.builtInCode = value;
    }

    @Override
    public String getTypeDescCode() {
        return this.categoryTypeDescCode;
    }

    @Override
    public void setTypeDescCode(String value) {
        this.categoryTypeDescCode = value;
    }

    @Override
    public String getLabel() {
        return this.categoryGroupName;
    }

    @Override
    public void setLabel(String value) {
        this.categoryGroupName = value;
    }

    @Override
    public String toString() {
        return this.categoryGroupName;
    }

    @Override
    public String getSummary() {
        return this.categoryGroupDesc;
    }

    @Override
    public void setSummary(String value) {
        this.categoryGroupDesc = value;
    }

    @Override
    public boolean canBeTranslated() {
        return this.canBeTranslated;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}

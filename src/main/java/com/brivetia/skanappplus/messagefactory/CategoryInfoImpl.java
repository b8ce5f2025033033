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
    public int getFlags() {
        return this.languageLcid;
    }

    @Override
    public void setFlags(int value) {
        this.languageLcid = value;
    }

    @Override
    public int getVersion() {
        return this.sortOrder;
    }

    @Override
    public void setVersion(int value) {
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
    public String getName() {
        return this.categoryTypeCode;
    }

    @Override
    public void setName(String value) {
        this.categoryTypeCode = value;
    }

    @Override
    public int getLevel() {
        return this.visibleToGroupId;
    }

    @Override
    public void setLevel(int value) {
        this.visibleToGroupId = value;
    }

    @Override
    public String getDescription() {
        return this.visibleToGroupName;
    }

    @Override
    public void setDescription(String value) {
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
    public String getKey() {
        return this.builtInCode;
    }

    @Override
    public void setKey(String value) {
        this.builtInCode = value;
    }

    @Override
    public String getIconName() {
        return this.categoryTypeDescCode;
    }

    @Override
    public void setIconName(String value) {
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
    public boolean isHidden() {
        return this.canBeTranslated;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}

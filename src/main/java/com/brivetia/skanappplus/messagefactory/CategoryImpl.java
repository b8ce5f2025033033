/*
 * Holds one category's definition and converts it to and from a tagged binary form. getData sizes
 * a single array for eight fixed fields plus whichever strings are non-empty, then writes them
 * through MessageCodec using a shared offset. loadFromBytes walks the same type-length-payload
 * layout, assigns each known tag to this object and steps over the rest. The type id kept in
 * categoryId drives the category type: setTypeId and the CategoryTypeId field both derive the type
 * from the id. defaultValue is filled from the type on construction, on setType, and lazily in
 * getDefaultValue.
 */
package com.brivetia.skanappplus.messagefactory;

import java.nio.charset.Charset;

/**
 * A category definition, encoded by getData and read back by loadFromBytes. categoryId holds the
 * category type value; the category id itself lives in the base class.
 */
public class CategoryImpl extends CategoryInfoImpl implements Category {

	private int categoryId;
	private String enumValues;
	private String defaultValue;
	private Object customData;
	private Object customInfo;
	/**
	 * Read by initDefaultValue and getEnumValuesXml. setTypeId and loadFromBytes keep it in step
	 * with categoryId, but setType changes it alone.
	 */
	private CategoryType categoryType;
	
	/**
	 * Starts as Unknown, so initDefaultValue leaves defaultValue null and getDefaultValue returns
	 * null until a type or a default is set.
	 */
	public CategoryImpl()
	{
		enumValues = "";
		categoryType = CategoryType.Unknown;
		initDefaultValue();
	}
	
	public CategoryImpl(
			int id, 
			CategoryType type, 
			String name, 
			PrivacyType privacyType,
			CategoryBuiltInType builtInType)
	{
		super(id, name, privacyType, builtInType);
		enumValues = "";
		categoryType = type;
		initDefaultValue();
	}
	
	/**
	 * Only three types have defaults: Counter gives "0", and Number and Currency give "0.00". Any
	 * other type leaves the current defaultValue as it is, which is null right after construction.
	 */
	private void initDefaultValue()
	{
		switch(categoryType)
		{
			case Counter:
				defaultValue = "0";
			break;
			
			case Number:
			case Currency:
				defaultValue = "0.00";
			break;
			
			default:
			break;
		}
	}
		
	@Override
	public String getDefaultValue() {
		// A null default, whether from the constructor or from setDefaultValue(null), is rebuilt
		// here from the current type. For example, a Counter category reset to null answers "0"
		// again.
		if(defaultValue == null)
		{
			initDefaultValue();
		}
		return defaultValue;
	}

	@Override
	public void setDefaultValue(String caption) {
		defaultValue = caption;
	}

	@Override
	public CategoryType getType() {
		return categoryType;
	}

	/**
	 * Switching to a type without a default keeps the old default. For example, Number followed by
	 * Text still gives "0.00" from getDefaultValue.
	 */
	@Override
	public void setType(CategoryType type) {
		this.categoryType = type;
		initDefaultValue();
	}

	@Override
	public int getTypeId() {
		return this.categoryId;
	}

	/**
	 * This also replaces the category type with the one derived from typeId, overriding any
	 * earlier setType.
	 */
	@Override
	public void setTypeId(int typeId) {
		this.categoryId = typeId;
		this.categoryType = CategoryType.fromValue(typeId);
	}

	@Override
	public String getEnumValues() {
		return enumValues;
	}

	@Override
	public void setEnumValues(String sValues) {
		this.enumValues = sValues;
	}

	@Override
	public String[] getEnumValueArray() {
		// Entries are separated by CRLF, so "Red\r\nBlue" gives ["Red", "Blue"]. An empty string
		// gives null, not an empty array.
		if(enumValues.isEmpty())
		{
			return null;
		}
		String ta[] = enumValues.split("\r\n");
		return ta;
	}

	@Override
	public Object getPayload() {
		return customData;
	}

	@Override
	public void setPayload(Object payload) {
		this.customData = payload;
	}

	@Override
	public Object getExtra() {
		return customInfo;
	}

	@Override
	public void setExtra(Object extra) {
		this.customInfo = extra;
	}

	/**
	 * Copies this category's properties onto target. setTypeId runs after setType, so the target's
	 * type ends up derived from the type id.
	 */
	@Override
	public void copyTo(Category target)
	{
		// Values reach the target through its own setters. For a CategoryImpl target, setType
		// refreshes its default value before setTypeId replaces the type.
		target.setId(getId());
		target.setTypeDescCode(getLabel());
		target.setLabel(getSummary());
		target.setPrivacyType(getPrivacyType());
		target.setVisibleToGroupId(getVisibleToGroupId());
		target.setType(getType());
		target.setTypeId(getTypeId());
		target.setEnumValues(getEnumValues());
		target.setTypeCode(getTypeCode());
		target.setBuiltInCode(getTypeDescCode());
		target.setPayload(getPayload());
	}
	
	public static String formatValue(CategoryType type, String value)
	{
		return "";
	}

	@Override
	public String getEnumValuesXml() {
		// Only Enum categories produce XML; every other type returns the empty string.
		if(this.getType() != CategoryType.Enum)
		{
			return "";
		}
		
	    // This split uses the platform line separator, while getEnumValueArray splits on CRLF, so
	    // the entries found here depend on the system the code runs on.
	    String[] words = enumValues.split(System.getProperty("line.separator"));
	    StringBuilder sentence = new StringBuilder();
	    sentence.append("<words>");
	    // Each entry is wrapped as it stands, so "a" and "b" give
	    // "<words><w>a</w><w>b</w></words>".
	    for(int n = 0; n < words.length; n++)
	    {
	    	sentence.append("<w>" + words[n] + "</w>");
	    }
	    sentence.append("</words>");
	    return sentence.toString();
	}
    
	@Override
	public byte[] getData()
	{
		// Each non-empty string is encoded with the charset named "Unicode" and passed to
		// MessageCodec.copyIfByteOrderMark. An empty string becomes null, which leaves its field
		// out of both the size sum and the output. With every string empty, the array is 29 bytes
		// (one flag byte plus seven four-byte ints) plus eight field headers.
		Charset utf16 = Charset.forName("Unicode");
		byte [] labelStr =   getLabel().isEmpty()   ? null : MessageCodec.copyIfByteOrderMark(getLabel().getBytes(utf16));
		byte [] summaryStr =  getSummary().isEmpty() ? null : MessageCodec.copyIfByteOrderMark(getSummary().getBytes(utf16));
		byte [] subTitleStr = getEnumValues().isEmpty() ? null : MessageCodec.copyIfByteOrderMark(getEnumValues().getBytes(utf16));
		byte [] builtInCode =  getBuiltInCode().isEmpty() ? null :  MessageCodec.copyIfByteOrderMark(getBuiltInCode().getBytes(utf16));
		byte [] typeCOde =     getTypeCode().isEmpty() ? null :  MessageCodec.copyIfByteOrderMark(getTypeCode().getBytes(utf16));
		byte [] typeDescCode = getTypeDescCode().isEmpty() ? null :  MessageCodec.copyIfByteOrderMark(getTypeDescCode().getBytes(utf16));
		byte [] visibleGroup = getVisibleToGroupName().isEmpty() ? null :  MessageCodec.copyIfByteOrderMark(getVisibleToGroupName().getBytes(utf16));
		// eight fixed fields (the flag at one byte, the rest at four bytes each), then the optional strings
		byte[] data = new byte[
		       1 + MessageCodec.getFieldHeaderSize() + 
		       4 + MessageCodec.getFieldHeaderSize() + 
		       4 + MessageCodec.getFieldHeaderSize() + 
		       4 + MessageCodec.getFieldHeaderSize() + 
		       4 + MessageCodec.getFieldHeaderSize() + 
		       4 + MessageCodec.getFieldHeaderSize() + 
		       4 + MessageCodec.getFieldHeaderSize() + 
		       4 + MessageCodec.getFieldHeaderSize() + 
		       (labelStr ==        null ? 0 : labelStr.length +     MessageCodec.getFieldHeaderSize()) +  
		       (summaryStr ==      null ? 0 : summaryStr.length +   MessageCodec.getFieldHeaderSize()) +  
		       (subTitleStr ==     null ? 0 : subTitleStr.length +  MessageCodec.getFieldHeaderSize()) +  
		       (builtInCode  ==    null ? 0 : builtInCode.length + MessageCodec.getFieldHeaderSize()) +  
		       (typeCOde  ==       null ? 0 : typeCOde.length + MessageCodec.getFieldHeaderSize()) +  
		       (typeDescCode  ==   null ? 0 : typeDescCode.length + MessageCodec.getFieldHeaderSize()) +  
		       (visibleGroup  ==   null ? 0 : visibleGroup.length + MessageCodec.getFieldHeaderSize()) 
		       ];
		// A one-element array lets each MessageCodec write advance the same offset. The writes
		// below must fill the array exactly as it was sized, so the size sum has to change with
		// any field that is added or dropped.
		int[] wrPtr = new int[1];
		wrPtr[0] = 0;
		int dataLen = data.length;
		int packedDataLen = data.length - MessageCodec.getFieldHeaderSize();
		
		
		// loadFromBytes dispatches on each tag, so it does not depend on this write order, but the
		// tags used here must match its cases.
		MessageCodec.writeIntField( FieldType.CategoryId.getValue(),       getId(),                   data, wrPtr);
		MessageCodec.writeIntField( FieldType.CategoryBuiltInId.getValue(),  getBuiltInType().getValue(),  data, wrPtr);
		MessageCodec.writeIntField( FieldType.CategoryTypeId.getValue(),       getTypeId(),                  data, wrPtr);
	    MessageCodec.writeIntField( FieldType.PrivacyTypeId.getValue(),          getPrivacyType().getValue(),      data, wrPtr);
	    MessageCodec.writeIntField( FieldType.VisibleToGroupId.getValue(),      getVisibleToGroupId(),                    data, wrPtr);
	    MessageCodec.writeIntField( FieldType.SortOrderId.getValue(),           getSortOrder(),                  data, wrPtr);
	    MessageCodec.writeFlagField(FieldType.CanBeTranslated.getValue(),    (byte)(canBeTranslated() ? 1 : 0),    data, wrPtr);
	    MessageCodec.writeIntField( FieldType.LanguageLCID.getValue(),          getLanguageLcid(),                    data, wrPtr);

	    if(labelStr != null)
	    {
	    	 MessageCodec.writeBytesField( FieldType.CategoryName.getValue(),  labelStr,                     data, wrPtr);
	    }
	    if(summaryStr != null)
	    {
	    	 MessageCodec.writeBytesField( FieldType.CategoryDesc.getValue(),  summaryStr,                data, wrPtr);
	    }

	    if(subTitleStr != null)
	    {
	   		 MessageCodec.writeBytesField(FieldType.CategoryTypeCSV.getValue(), subTitleStr,              data, wrPtr);
	   }

	    if(builtInCode != null)
	    {
	   	    MessageCodec.writeBytesField(FieldType.CategoryBuiltInCode.getValue(), builtInCode,           data, wrPtr);
	    }
	    
	    if(typeCOde != null)
	    {
		   	  MessageCodec.writeBytesField(FieldType.CategoryTypeCode.getValue(), typeCOde,                 data, wrPtr);
	    }
	    if(typeDescCode != null )
	    {
   	      MessageCodec.writeBytesField(FieldType.CategoryTypeDescCode.getValue(), typeDescCode,           data, wrPtr);
	    }
	    if(visibleGroup !=  null)
	    {
   	     MessageCodec.writeBytesField(FieldType.VisibleToGroupName.getValue(), visibleGroup,          data, wrPtr);
	    }
	    return data;
	}
	
	/**
	 * Returns false only when a header declares a negative length or one that runs past the array;
	 * fields read before that point stay applied. A field with an unexpected size or an unknown
	 * tag is stepped over by its declared length, and the parse continues.
	 */
	@Override
	public boolean loadFromBytes(byte[] bytes)
	{
		int[] rdPtr = new int[1];
		rdPtr[0] = 0;
		int totalLength = bytes.length;
	    int fieldtype;
	    int n;
	    int length;
	    int b;
	    
	    while(totalLength - rdPtr[0] >= MessageCodec.getFieldHeaderSize())
	    {
	        fieldtype = MessageCodec.readInt(bytes, rdPtr);
	        length = MessageCodec.readInt(bytes, rdPtr);
	        FieldType type = MessageCodec.toFieldType(fieldtype);
	        b = rdPtr[0] + length;
	        // b < 0 catches an offset that overflowed int: a length of 2147483647 read at offset 8
	        // wraps b negative and ends the parse.
	        if(length < 0 || b < 0 || b > totalLength)
	        {
	        	return false;
	        }
	        
	        // An empty field carries no payload, so the matching property keeps its earlier value,
	        // and the offset already sits at the next header.
	        if(length == 0)
	        {
	        	rdPtr[0] += length;
	    		continue;
	        }
	        
	        switch (type)
	        {
		        case CategoryId:
		    		// Fixed-size fields are read only at their exact size. Any other length is
		    		// skipped whole so that the offset lands on the next header.
		    		if(length != 4)
	        		{
	        			rdPtr[0] += length;
	        			break;
	        		}
		    		super.setId(MessageCodec.readInt(bytes, rdPtr));
		    		break;

		        case CategoryTypeId:
		    		if(length != 4)
	        		{
	        			rdPtr[0] += length;
	        			break;
	        		}
		    		// As in setTypeId, the stored value also sets the category type.
		    		this.categoryId = (MessageCodec.readInt(bytes, rdPtr));
		    		this.categoryType = CategoryType.fromValue(categoryId);
		    		break;

		        case CategoryBuiltInId:
		    		if(length != 4)
	        		{
	        			rdPtr[0] += length;
	        			break;
	        		}
		    		n = MessageCodec.readInt(bytes, rdPtr);
		    		// If CategoryBuiltInType.fromValue throws for n, the built-in type falls back
		    		// to Custom and the parse goes on.
		    		try
		    		{
		    			super.builtInType = CategoryBuiltInType.fromValue(n);
		    		}
		    		catch(Exception ex)
		    		{
		    			super.builtInType = CategoryBuiltInType.Custom;
		    		}
		    		break;
		    		
		        case PrivacyTypeId:
		    		if(length != 4)
	        		{
	        			rdPtr[0] += length;
	        			break;
	        		}
		    		n = MessageCodec.readInt(bytes, rdPtr);
		    		// A privacy value that PrivacyType.fromValue rejects with an exception becomes
		    		// Private.
		    		try
		    		{
		    			super.setPrivacyType(PrivacyType.fromValue(n));
		    		}
		    		catch(Exception ex)
		    		{
		    			super.setPrivacyType(PrivacyType.Private);
		    		}
		    		break;
		    		
		        case LanguageLCID:
		    		if(length != 4)
	        		{
	        			rdPtr[0] += length;
	        			break;
	        		}
		    		super.setLanguageLcid(MessageCodec.readInt(bytes, rdPtr));
		    		break;
		    		
		        case VisibleToGroupId:
		    		if(length != 4)
	        		{
	        			rdPtr[0] += length;
	        			break;
	        		}
		    		super.setVisibleToGroupId(MessageCodec.readInt(bytes, rdPtr));
		    		break;
		    		
		        case SortOrderId:
		    		if(length != 4)
	        		{
	        			rdPtr[0] += length;
	        			break;
	        		}
		    		super.setSortOrder(MessageCodec.readInt(bytes, rdPtr));
		    		break;
		    		
		        case CanBeTranslated:
		    		if(length != 1)
	        		{
	        			rdPtr[0] += length;
	        			break;
	        		}
		    		// Only a byte equal to 1 means true; 0, 2 or any other value gives false.
		    		super.canBeTranslated = bytes[rdPtr[0]++] == 1? true: false;
		    		break;
		    		
		        case CategoryName:
		    		// The string cases rely on readUtf16String moving rdPtr past the payload,
		    		// since the loop has no other step for them.
		    		super.setTypeDescCode(MessageCodec.readUtf16String(bytes, length, rdPtr));
		    	break;

		        case CategoryDesc:
		            super.setLabel(MessageCodec.readUtf16String(bytes, length, rdPtr));
		    	break;

		        case CategoryTypeCSV:
		            this.enumValues = MessageCodec.readUtf16String(bytes, length, rdPtr);
		    	break;

		        case CategoryBuiltInCode:
		        	super.builtInCode = MessageCodec.readUtf16String(bytes, length, rdPtr);
		    	break;

		        case CategoryTypeCode:
		        	super.setTypeCode( MessageCodec.readUtf16String(bytes, length, rdPtr));
		    	break;

		        case CategoryTypeDescCode:
		        	super.setBuiltInCode( MessageCodec.readUtf16String(bytes, length, rdPtr));
		    	break;
		    	
		        case VisibleToGroupName:
		        	super.setVisibleToGroupName( MessageCodec.readUtf16String(bytes, length, rdPtr));
		    	break;

		        default:
		        	// An unknown tag is stepped over by its declared length, so the fields after
		        	// it are still read.
		        	rdPtr[0] += length;
		    		break;
		    }
		}
	    
	    return true;
	}
}

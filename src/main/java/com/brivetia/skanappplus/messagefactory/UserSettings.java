/*
 * Holds one user's account strings and language settings, plus the categories, category groups,
 * privacy groups, language blobs and printer names tied to them, and converts all of this to and
 * from a tagged byte array. encode writes the scalar fields first and then one nested blob per
 * list entry. decode accepts the fields in any order, parses each blob into a fresh object and
 * appends it only when that parse succeeds. The category, group and privacy lookups filter by
 * language id. Note, visible, description, messageId, changed and the default group are not part
 * of the encoded form.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.ArrayList;

public class UserSettings {
	private int userId;
	private String dbInstanceName;
	private String userName;
	private String password;
	private String languageCode;
	private String description;
	private String delimiter;
	private int messageId;
	private boolean changed;
	private String note;
	private boolean visible;
	
	private ArrayList<Category> categories = new ArrayList<Category>();
	private ArrayList<CategoryCollection> categoryGroups = new ArrayList<CategoryCollection>();
	private ArrayList<FileRecord> privacyGroups = new ArrayList<FileRecord>();
	private ArrayList<FileRecord> privacyTextGroups = new ArrayList<FileRecord>();
	private ArrayList<LanguageInfo> languageBlobs = new ArrayList<LanguageInfo>();
	private ArrayList<String> printerNames = new ArrayList<String>();
	/**
	 * Both constructors create it with id 0 and description "CODE_PRIVATE". initDefaultGroup
	 * changes it in place rather than replacing it, so a reference returned earlier by
	 * getDefaultGroup sees the update.
	 */
	private FileRecord defaultGroup;
	
	public UserSettings()
	{
		userId = 0;
		dbInstanceName = "";
		userName = "";
		password = "";
		languageCode = "en";
		note = "";
		visible = false;
		defaultGroup = new UserGroupPrivacy();
		defaultGroup.setId(0);
		defaultGroup.setDescription("CODE_PRIVATE");
		changed = false; 
		description = ""; 
		delimiter= "";
	}
	
	public UserSettings(
			int userId, 
			String dbInstanceName, 
			String userName,
			String password,
			String languageCode)
	{
		this.userId = userId;
		this.dbInstanceName = dbInstanceName;
		this.userName = userName;
		this.password = password;
		this.languageCode = languageCode;
		note = "";
		visible = false;
		defaultGroup = new UserGroupPrivacy();
		defaultGroup.setId(0);
		defaultGroup.setDescription("CODE_PRIVATE");
		changed = false; 
		description = "";
		delimiter= "";
	}
	
	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}


	

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public String getDbInstanceName() {
		return dbInstanceName;
	}

	public String getUserName() {
		return userName;
	}

	public void setDbInstanceName(String dbInstanceName) {
		this.dbInstanceName = dbInstanceName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public ArrayList<CategoryCollection> getCategoryGroups(int flags)
	{
		ArrayList<CategoryCollection> items = new ArrayList<CategoryCollection>();
		for(int n = 0; n < categoryGroups.size(); n++)
		{
			CategoryCollection group = categoryGroups.get(n);
			// flags is compared for equality with each group's language id, so 1049 returns only
			// the groups stored with 1049.
			if(group.getLanguageLcid() == flags)
			{
				items.add(group);
			}
		}	
		return items;
	}
	
	public void addCategoryGroup(CategoryCollection group)
	{
		categoryGroups.add(group);
	}
	
	public void clearCategories()
	{
		categoryGroups.clear();
		categories.clear();
	}

	/**
	 * Only the first matching category leaves the flat list. The group pass that follows runs
	 * whether or not one was found.
	 */
	public void removeCategory(int id)
	{
		for(int n = 0; n < categories.size(); n++)
		{
			if(categories.get(n).getId() == id)
			{
				categories.remove(n);
				break;
			}
		}
		// drop the category from every group that still refers to it
		for(int n = 0; n < categoryGroups.size(); n++)
		{
			CategoryCollection collection = categoryGroups.get(n);
			if(collection.containsCategory(id))
			{
				collection.removeCategory(id);
			}
		}
	}
	
	/**
	 * Removes only the first group with a matching id.
	 */
	public void removeCategoryGroup(int id)
	{
		for(int n = 0; n < categoryGroups.size(); n++)
		{
			if(categoryGroups.get(n).getId() == id)
			{
				categoryGroups.remove(n);
				break;
			}
		}
	}
	
	public void addCategory(Category category)
	{
		categories.add(category);
	}

	public void addLanguageBlob(LanguageInfo info)
	{
		languageBlobs.add(info);
	}
	
	public void addPrivacyGroup(FileRecord record)
	{
		privacyGroups.add(record);
	}

	public void addPrivacyTextGroup(FileRecord record)
	{
		privacyTextGroups.add(record);
	}
	
	/**
	 * The first record whose language id equals id wins, and "" comes back when none matches.
	 */
	public String getPrivacyText(int id)
	{
		String ret = "";
		for(int n = 0; n < privacyTextGroups.size(); n++)
		{
			FileRecord record = privacyTextGroups.get(n);
			if(record.getLanguageLcid() == id)
			{
				// The text returned is the matching record's name.
				ret = record.getName();
				break;
			}
		}
		return ret;
	}

	public ArrayList<FileRecord> getPrivacyGroups(int id)
	{
		ArrayList<FileRecord> items = new ArrayList<FileRecord>();
		for(int n = 0; n < privacyGroups.size(); n++)
		{
			FileRecord record = privacyGroups.get(n);
			// Records with language id 0 match every request, so asking for 1033 returns the
			// records with 1033 and those with 0.
			if(record.getLanguageLcid() == id || record.getLanguageLcid() == 0)
			{
				items.add(record);
			}
		}
		return items;
	}
	
	public ArrayList<Category> getCategories(int flags)
	{
		ArrayList<Category> items = new ArrayList<Category>();
		for(int n = 0; n < categories.size(); n++)
		{
			Category item = categories.get(n);
			if(item.getLanguageLcid() == flags)
			{
				items.add(item);
			}
		}
		return items;
	}
	
	public void addPrinterName(String name)
	{
		this.printerNames.add(name);
	}
	
	public ArrayList<String> getPrinterNames(int unused)
	{
		// A new list is built, so changes the caller makes to it do not reach the stored names.
		ArrayList<String> items = new ArrayList<String>();
		for(int n = 0; n < printerNames.size(); n++)
		{
			items.add(printerNames.get(n));
		}
		return items;
	}
	
	public void initDefaultGroup(int id, String name, String code)
	{
		defaultGroup.setId(id);
		defaultGroup.setDescription(name);
		// The code is matched ignoring case and must not be null. "en" gives 1033, "ru" gives
		// 1049, and any other code keeps the group's previous language id.
		if(code.equalsIgnoreCase("en"))
		{
			defaultGroup.setLanguageLcid(1033);

		}
		else
		if(code.equalsIgnoreCase("ru"))
		{
			defaultGroup.setLanguageLcid(1049);
		}		
	}
	
	public FileRecord getDefaultGroup()
	{
		return defaultGroup;
	}
	
	public void setNote(String note)
	{
		this.note = note;
	}
	
	public String getNote()
	{
		return this.note;
	}
	
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	public boolean isVisible()
	{
		return visible;
	}
	
	/**
	 * Entries are appended to the existing lists, so decoding twice into one object doubles them.
	 * Scalar fields are overwritten only when their field is present. Returns false only on an
	 * invalid length, and fields applied before that point stay.
	 */
	public boolean decode(byte[] data)
	{
		int[] rdPtr = new int[1];
		rdPtr[0] = 0;
		int totalLength = data.length;
	    int type;
	    int length;
	    int b;
	    byte[] bytes;
	    UserGroupPrivacy userGroup;
	    LanguageInfo lblob;
	    CategoryGroup group;
	    Category category;
	    
	    // each field is stored as type, length and payload
	    while(totalLength - rdPtr[0] >= MessageCodec.getFieldHeaderSize())
	    {
	        type = MessageCodec.readInt(data, rdPtr);   
	        length = MessageCodec.readInt(data, rdPtr);
	        FieldType formatType = MessageCodec.toFieldType(type);	        
	        b = rdPtr[0] + length;
	        if(length < 0 || b < 0 || b > totalLength)
	        {
	        	return false;
	        }
	        // A zero-length field is skipped, so an empty string in the data leaves the previous
	        // value in place.
	        if(length == 0)
	        {
	    		continue;
	        }
	        
	        switch (formatType)
	        {
	        	case UserId:
	        		// UserId is read only when it is exactly four bytes long; any other size is
	        		// stepped over.
	        		if(length != 4)
	        		{
	        			rdPtr[0] += length;
	        			break;
	        		}
	        		this.userId = MessageCodec.readInt(data, rdPtr);
	    		break;
	    
	        	case DbGo2GetInstanceName:
        			this.dbInstanceName = MessageCodec.readUtf16String(data, length, rdPtr);
	    		break;
	    
	        	case UserName:
	    			this.userName = MessageCodec.readUtf16String(data, length, rdPtr);
	    		break;
	    		
	        	case MLanguageBlob:
    				bytes = MessageCodec.readBytes(data, length, rdPtr);
    				lblob = new LanguageInfo();
    				// A nested blob that fails its own parse is dropped, and decoding continues
    				// with the next field.
    				if(lblob.parseFrom(bytes))
    				{
    					this.addLanguageBlob(lblob);
    				}
	    			break;

	        	case Password:
        				this.password = MessageCodec.readUtf16String(data, length, rdPtr);
	    			break;

	    			
	    		case PrinterName:
	    				this.addPrinterName(MessageCodec.readUtf16String(data, length, rdPtr));
	    			break;
	    		
	    		case LanguageCode:
	    				this.languageCode = MessageCodec.readUtf16String(data, length, rdPtr);
	    			break;
	    		    
	        	case Delimiter:
        				this.delimiter = MessageCodec.readUtf16String(data, length, rdPtr);
	    			break;
	    		
	    		case PrivacyTextBlob:
    				bytes = MessageCodec.readBytes(data, length, rdPtr);
    				userGroup = new UserGroupPrivacy();
    				if(userGroup.parseFrom(bytes))
    				{
    					this.addPrivacyTextGroup(userGroup);
    				}
	    			break;

	        	case PrivacyBlob:
    				bytes = MessageCodec.readBytes(data, length, rdPtr);
    				userGroup = new UserGroupPrivacy();
    				if(userGroup.parseFrom(bytes))
    				{
    					this.addPrivacyGroup(userGroup);
    				}
	    			break;
	    					    							    					    		
	    		case CategoryGroupBlob:
    				bytes = MessageCodec.readBytes(data, length, rdPtr);
    				group = new CategoryGroup();
    				if(group.loadFromBytes(bytes))
    				{
    					this.addCategoryGroup(group);
    				}
	    			break;
	    			
	    		case CategoryBlob:
    				bytes = MessageCodec.readBytes(data, length, rdPtr);
    				// Category blobs are always rebuilt as CategoryImpl, whose loadFromBytes
    				// derives the category type from the stored type id.
    				category = new CategoryImpl();
    				if(category.loadFromBytes(bytes))
    				{
    					this.addCategory(category);
    				}		    			
	    			break;
	    			
		        default:
		        	rdPtr[0] += length;
		    		break;
		    }
		}
	    
	    return true;
	}
	
	/**
	 * The field order here is fixed, but decode does not depend on it. The total length is taken
	 * from wrPtr, which sizes the final array.
	 */
	public byte[] encode()
	{
		int[] wrPtr = new int[1];

		ArrayList<byte[]> buf = new ArrayList<byte[]>();
	
		wrPtr[0] = 0;
	    MessageCodec.addIntField(FieldType.UserId, userId, buf, wrPtr);
	    MessageCodec.addStringField(FieldType.DbGo2GetInstanceName, dbInstanceName, buf, wrPtr);
	    MessageCodec.addStringField(FieldType.UserName, userName, buf, wrPtr);
	    MessageCodec.addStringField(FieldType.Password, password, buf, wrPtr);
	    MessageCodec.addStringField(FieldType.LanguageCode, languageCode, buf, wrPtr);
	    MessageCodec.addStringField(FieldType.Delimiter, delimiter, buf, wrPtr);
	
	    byte[] bytes;
	    
	    for(int n = 0; n < privacyTextGroups.size(); n++)
	    {
	    	bytes = privacyTextGroups.get(n).getData();
	    	MessageCodec.addBytesField(FieldType.PrivacyTextBlob, bytes, buf, wrPtr);
	    }

	    for(int n = 0; n < privacyGroups.size(); n++)
	    {
	    	bytes = privacyGroups.get(n).getData();
	    	MessageCodec.addBytesField(FieldType.PrivacyBlob, bytes, buf, wrPtr);
	    }	

	    for(int n = 0; n < languageBlobs.size(); n++)
	    {
	    	bytes = languageBlobs.get(n).serialize();
	    	MessageCodec.addBytesField(FieldType.MLanguageBlob, bytes, buf, wrPtr);
	    }	

	    for(int n = 0; n < categoryGroups.size(); n++)
	    {
	    	bytes = categoryGroups.get(n).toBytes();
	    	MessageCodec.addBytesField(FieldType.CategoryGroupBlob, bytes, buf, wrPtr);
	    }	
	    
	    String pn;
	    // Each printer name becomes its own PrinterName field, and decode appends one name per
	    // field.
	    for(int n = 0; n < printerNames.size(); n++)
	    {
	    	pn = printerNames.get(n);
	    	MessageCodec.addStringField(FieldType.PrinterName, pn, buf, wrPtr);
	    }

	    for(int n = 0; n < categories.size(); n++)
	    {
	    	bytes = categories.get(n).getData();
	    	MessageCodec.addBytesField(FieldType.CategoryBlob, bytes, buf, wrPtr);
	    }	    
	    
	    // The pieces are copied in the order they were added, so the scalar fields come first and
	    // the category blobs last.
	    bytes = new byte[wrPtr[0]];
	    int dstRd = 0;
	    for (int n = 0; n < buf.size(); n++)
	    {
	        System.arraycopy(buf.get(n), 0, bytes, dstRd, buf.get(n).length);
	        dstRd += buf.get(n).length; 
	    }
	    
	    return bytes;		
	}
		
}

/*
 * Pairs one DbInstance with one UserSettings and turns the pair into a single tagged byte array
 * and back. encode writes the instance group and then the user blob. decode reads
 * type-length-payload fields and replaces each member only when its nested parse succeeds, so a
 * part that fails leaves the current member in place. The note, visibility and default-group
 * methods pass straight through to the held UserSettings.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.ArrayList;

public class MessageContainer {

	private DbInstance instanceGroup;
	private UserSettings userSettings;

	
	public MessageContainer()
	{
		instanceGroup = new DbInstanceImpl();
		userSettings = new UserSettings();
	}

	public DbInstance getInstanceGroup() {
		return instanceGroup;
	}

	public void setInstanceGroup(DbInstance instanceGroup) {
		this.instanceGroup = instanceGroup;
	}
	
	public UserSettings getUserSettings() {
		return userSettings;
	}


	public void setUserSettings(UserSettings userSettings) {
		this.userSettings = userSettings;
	}

	public void setDefaultGroup(FileRecord fileRecord)
	{
		// The group takes the record's id and description together with the language code the
		// settings already hold.
		userSettings.initDefaultGroup(fileRecord.getId(), 
									  fileRecord.getDescription(),
									  userSettings.getLanguageCode());
	}
	
	public void setNote(String note)
	{
		userSettings.setNote(note);
	}
	
	public String getNote()
	{
		return userSettings.getNote();
	}
	
	public void setVisible(boolean flag)
	{
		userSettings.setVisible(flag);
	}
	
	public boolean isVisible()
	{
		return userSettings.isVisible();
	}
	
	public FileRecord getDefaultGroup()
	{
		return userSettings.getDefaultGroup();
	}
	
	public String getKey()
	{
		// Joins the instance id and user id with an underscore, so instance 12 and user 7 give
		// "12_7". makeKey builds the same form from raw ids, so the two keys can be compared.
		return Integer.toString(instanceGroup.getInstanceId()) + "_" + Integer.toString(userSettings.getUserId());
	}

	public static String makeKey(int instanceId, int userId)
	{
		return Integer.toString(instanceId) + "_" + Integer.toString(userId);
	}
	
	public byte[] encode()
	{
		int[] wrPtr = new int[1];

		ArrayList<byte[]> buf = new ArrayList<byte[]>();
		byte[] bytes;
		
		wrPtr[0] = 0;
		bytes = instanceGroup.serialize(false);
	    MessageCodec.addBytesField(FieldType.DbInstanceGroup, bytes, buf, wrPtr);

	    bytes = userSettings.encode();
	    MessageCodec.addBytesField(FieldType.MUserBlob, bytes, buf, wrPtr);

	    // wrPtr sizes the output here, so it has to equal the total length of the pieces collected
	    // in buf.
	    bytes = new byte[wrPtr[0]];
	    int dstRd = 0;
	    for (int n = 0; n < buf.size(); n++)
	    {
	        System.arraycopy(buf.get(n), 0, bytes, dstRd, buf.get(n).length);
	        dstRd += buf.get(n).length; 
	    }
	    return bytes;		
	}
	
	public boolean decode(byte data[])
	{
		int[] rdPtr = new int[1];
		rdPtr[0] = 0;
		int totalLength = data.length;
	    int fieldtype;
	    int length;
	    int b;
	    byte[] bytes;
	    DbInstance dbInstance;
	    // This local shadows the field, which is why the success branch assigns through this.
	    UserSettings userSettings;
	    
	    while(totalLength - rdPtr[0] >= MessageCodec.getFieldHeaderSize())
	    {
	        fieldtype = MessageCodec.readInt(data, rdPtr);   
	        length = MessageCodec.readInt(data, rdPtr);
	        FieldType type = MessageCodec.toFieldType(fieldtype);	        
	        b = rdPtr[0] + length;
	        if(length < 0 || b < 0 || b > totalLength)
	        {
	        	return false;
	        }
	        if(length == 0)
	        {
	    		continue;
	        }
	        
	        switch (type)
	        {
	    		case DbInstanceGroup:
	    				bytes = MessageCodec.readBytes(data, length, rdPtr);
	    				dbInstance = new DbInstanceImpl();
	    				if(dbInstance.parseFrom(bytes))
	    				{
	    					this.instanceGroup = dbInstance;
	    				}
	    			break;
	    			
		        case MUserBlob:
	    			bytes = MessageCodec.readBytes(data, length, rdPtr);
	    			userSettings = new UserSettings();
	    			if(userSettings.decode(bytes))
	    			{
	    				this.userSettings = userSettings;
	    			}
	    			break;
	    			
	    		case MArchiveUserBlob:
	    			// an archived blob wraps a complete message of its own
    				bytes = MessageCodec.readBytes(data, length, rdPtr);
    				// The inner bytes are decoded as a complete message onto this object. On
    				// success the method returns at once and any later outer fields are not read;
    				// otherwise parsing carries on after the blob.
    				if(decode(bytes))
    				{
    					return true;
    				}
    			break;
		        default:
		        	rdPtr[0] += length;
		    		break;
		    }
		}

		return true;
	}

}

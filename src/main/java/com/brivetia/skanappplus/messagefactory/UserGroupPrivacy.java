/*
 * Holds a group's id, language id, name and description, and serializes them as four tagged fields
 * through MessageCodec. parseFrom reads the same layout back onto this object, accepting the
 * fields in any order. UserSettings keeps these records in its privacy lists and encodes each one
 * through getData.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.ArrayList;

/**
 * A privacy group held through the FileRecord accessors.
 */
public class UserGroupPrivacy implements FileRecord {
	private int id;
	private int lcid;
	private String name;
	private String description;
	
	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getLanguageLcid() {
		return this.lcid;
	}
	
	@Override
	public void setLanguageLcid(int lcid) {
		this.lcid = lcid;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String toString()
	{
		// String conversion yields the name, so a record with no name set converts to null.
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String path) {
		this.description = path;
	}

	
	@Override
	public byte[] getData()
	{
		int[] wrPtr = new int[1];
		
		ArrayList<byte[]> buf = new ArrayList<byte[]>();

		wrPtr[0] = 0;
	    MessageCodec.addIntField(FieldType.UserGroupId, getId(), buf, wrPtr);
	    MessageCodec.addIntField(FieldType.LanguageLCID, getLanguageLcid(), buf, wrPtr);
	    MessageCodec.addStringField(FieldType.UserGroupName, getName(), buf, wrPtr);
	    MessageCodec.addStringField(FieldType.UserGroupDesc, getDescription(), buf, wrPtr);

	    // The pieces in buf are joined in the order they were added: id, language id, name, then
	    // description.
	    byte[] bytes = new byte[wrPtr[0]];
	    int dstRd = 0;
	    for (int n = 0; n < buf.size(); n++)
	    {
	        System.arraycopy(buf.get(n), 0, bytes, dstRd, buf.get(n).length);
	        dstRd += buf.get(n).length; 
	    }
	    return bytes;
	}

	@Override
	public boolean parseFrom(byte[] bytes) {
		
		int[] rdPtr = new int[1];
		rdPtr[0] = 0;
		int totalLength = bytes.length;
	    int fieldtype;
	    int length;
	    int b;
	    
	    while(totalLength - rdPtr[0] >= MessageCodec.getFieldHeaderSize())
	    {
	    	fieldtype = MessageCodec.readInt(bytes, rdPtr);
	        length = MessageCodec.readInt(bytes, rdPtr);
	        FieldType type = MessageCodec.toFieldType(fieldtype);
	        b = rdPtr[0] + length;
	        // Only a negative or out-of-range length fails the parse. Wrong-sized int fields and
	        // unknown tags are skipped, and fields already read stay set.
	        if(length < 0 || b < 0 || b > totalLength)
	        {
	        	return false;
	        }
	        // A zero-length field leaves the value as it was, and the offset already points at the
	        // next header.
	        if(length == 0)
	        {
	    		continue;
	        }
	        
	        switch (type)
	        {
	        	case LanguageLCID:
		    		if(length != 4)
	        		{
	        			rdPtr[0] += length;
	        			break;
	        		}
	        		this.setLanguageLcid(MessageCodec.readInt(bytes, rdPtr));
	    		break;
	    
	        	case UserGroupId:
		    		if(length != 4)
	        		{
	        			rdPtr[0] += length;
	        			break;
	        		}
		    		this.setId(MessageCodec.readInt(bytes, rdPtr));
	    		break;
	    
	        	case UserGroupName:
	    			this.setName(MessageCodec.readUtf16String(bytes, length, rdPtr));
	    		break;
    		
	        	case UserGroupDesc:
	    			this.setDescription(MessageCodec.readUtf16String(bytes, length, rdPtr));
    			break;
    		
		        default:
		        	rdPtr[0] += length;
		    		break;
		    }
		}
	    
	    return true;		
		
	}

}

/*
 * Holds one label and value pair with a validity flag, stripping a trailing "# " from the value.
 */
package com.brivetia.skanappplus;

public class ParsedEntry {
	private String  label;
	private String  value;
	private boolean valid;

	public ParsedEntry(boolean validEntry, String entryLabel, String entryValue) {
    	this.valid = validEntry; 
    	this.label = entryLabel;
    	
    	try {
    		// "42# " is stored as "42". A null value throws, and the exception's message, if any,
    		// becomes the value.
    		this.value = (!entryValue.endsWith("# ")) ? entryValue : entryValue.substring(0, entryValue.length() - "# ".length());
    	}
    	catch (Exception exc) {
    		if (exc.getMessage() != null)
    			this.value = exc.getMessage();
    	}
    }

	public String getLabel() { return this.label; }
	public String getValue() { return this.value; }
	public boolean isValid() { return this.valid; }
}

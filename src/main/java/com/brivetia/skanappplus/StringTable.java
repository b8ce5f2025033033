package com.brivetia.skanappplus;

import java.util.Hashtable;

/**
 * Class for holding key-value items of type <String, String>
 */
public class StringTable {
	/**
	 * Hashtable throws NullPointerException on a null name or value, so neither can be stored.
	 */
	private Hashtable<String, String> values = new Hashtable<String, String>();
	
	/**
	 * Constructor for StringTable
	 */
	public StringTable() {
	}
	
	/**
	 * Constructor for StringTable
	 * @param name
	 *            The name of the item to add to the StringTable
	 * @param value
	 *            The value of item to add to the StringTable
	 */	
	public StringTable(String name, String value) {
		set(name, value);
	}
	
	/**
	 * Adds or replaces a key-value item in the StringTable
	 * @param name
	 *            The name of the key-value item to add to the StringTable
	 * @param value
	 *            The value of the key-value item to add to the StringTable
	 */
	public void set(String name, String value) {
		values.put(name,  value);
	}
	
	/**
	 * Retrieves the value of a key-value item
	 * @param name
	 *            The name of the key-value item to retrieve
	 * @return 
	 * 			  The value of the retrieved value, or an empty value if not found.
	 */
	public String get(String name) {
		// A missing name returns "" rather than null. A stored empty value reads the same as an
		// absent one.
		return values.containsKey(name) ? values.get(name) : "";
	}
}

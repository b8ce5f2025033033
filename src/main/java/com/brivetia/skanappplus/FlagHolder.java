/*
 * Wraps one mutable boolean so a callee can report a flag back.
 */
package com.brivetia.skanappplus;

public class FlagHolder {
	public boolean value;
	public FlagHolder(boolean value) {
		this.value = value;
	}
}

/*
 * Pairs a key code with the wall-clock time in milliseconds at which it was created.
 */
package com.brivetia.skanappplus;

class TimestampedCode {
	private long timestamp;
	private int code;
	
	public TimestampedCode(int code) {
		this.timestamp = System.currentTimeMillis();
		this.code = code;
	}
	
	public long getTimestamp() {
		return this.timestamp;
	}
	
	public int getCode() {
		return this.code;
	}
}

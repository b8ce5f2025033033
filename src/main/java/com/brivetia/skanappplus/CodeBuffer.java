/*
 * Collects key codes with timestamps and answers questions about the sequence, such as how many
 * presses it holds and which key came first. push accepts one code and then refuses more until
 * clearPending is called, so callers must clear the pending flag between accepted presses. clear
 * empties the list. suspend, resume and isSuspended toggle a flag that push does not check.
 */
package com.brivetia.skanappplus;

import android.view.KeyEvent;

import java.util.ArrayList;

public class CodeBuffer {
	private ArrayList<TimestampedCode> list;
	private volatile boolean paused = false;
	private volatile boolean pending = false;

	public CodeBuffer() {
		this.list = new ArrayList<TimestampedCode>();
	}
	
	public void push(int keyCode) {
		// A new code is dropped while one is still pending.
		if (this.pending) return;
		
		this.pending = true;
		this.list.add(new TimestampedCode(keyCode));
	}

	public void clearPending() {
		this.pending = false;
	}
	
	public void clear() {
		this.list.clear();
	}

	public synchronized boolean isPending() {
		return this.pending;
	}
	
	public int getPressCount() {
		if (this.list.size() == 0) return 0;
		
		int val = 0;
		int count = 0;
		int count1 = 0;
		int count2 = 0;
		
		// Returns the count of codes other than 79 and 66;
		// if there are none, the count of 79, else the count of 66.
		for (TimestampedCode item : this.list) {
			val = item.getCode();
			if (val == KeyEvent.KEYCODE_HEADSETHOOK) {
				count1++;
			}
			else if (val == KeyEvent.KEYCODE_ENTER) {
				count2++;
			}
			else {
				count++;
			}
		}
		
		// HEADSETHOOK, HEADSETHOOK, ENTER has no other codes, so the result is 2. ENTER, VOLUME_UP
		// gives 1.
		if (count == 0) count = count1;
		if (count == 0) count = count2;
		return count;
	}
	
	public boolean isSingleVoiceAssist() {
		if (this.list.size() != 1) return false;
		return (this.list.get(0).getCode() == KeyEvent.KEYCODE_VOICE_ASSIST);
	}
	
	public boolean isFirstHeadsetHook() {
		if (this.list.size() < 1) return false;
		return this.list.get(0).getCode() == KeyEvent.KEYCODE_HEADSETHOOK;
	}
	
	public boolean isFirstVolumeUp() {
		if (this.list.size() < 1) return false;
		return this.list.get(0).getCode() == KeyEvent.KEYCODE_VOLUME_UP;
	}

	public void suspend() {
		this.paused = true;
	}
	
	public void resume() {
		this.paused = false;
	}
	
	public boolean isSuspended() {
		return this.paused;
	}
}

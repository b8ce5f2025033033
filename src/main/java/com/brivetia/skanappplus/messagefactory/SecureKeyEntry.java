package com.brivetia.skanappplus.messagefactory;

public class SecureKeyEntry {

    private String name, location;
    private byte[] key;
    private byte[] signature;
    private String hint;
    private int remainingAttempts = 3;

    public Object userData = null;

    public SecureKeyEntry(String name, String location, byte[] key) {
        this.key = new byte[24];
        this.name = name;
        this.location = location;
        if (key != null && key.length == this.key.length) {
            System.arraycopy(key, 0, this.key, 0, key.length);
        } else {
            return;
        }
    }

    public boolean hasName() {
        return (this.name != null && !this.name.isEmpty());
    }

    public String getName() {
        return this.name;
    }

    /**
     * Uses up one attempt.
     * @return true while attempts remain.
     */
    public boolean consumeAttempt() {
        return (--this.remainingAttempts >= 0);
    }

    public String getLocation() {
        return this.location;
    }

    public byte[] getKey() {
        return this.key;
    }

    public String getHint() {
        return this.hint;
    }

    public void setHint(String value) {
        this.hint = value;
    }

    public byte[] getSignature() {
        return this.signature;
    }

    public boolean matchesKey(byte[] value) {
        if (null == value) {
            return false;
        }
        if (value.length != this.key.length) {
            return false;
        }
        for (int i = 0; i < this.key.length; ++i) {
            if (this.key[i] != value[i]) {
                return false;
            }
        }
        return true;
    }

    public void setSignature(byte[] value) {
        this.signature = value;
    }
}

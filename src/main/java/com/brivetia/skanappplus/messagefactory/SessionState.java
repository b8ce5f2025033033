package com.brivetia.skanappplus.messagefactory;

import java.util.UUID;

public interface SessionState {
    UUID getOwnerId();
    String getLabel();
    byte[] getChecksum();
    int getStatus();
    UUID getSessionId();
    long getTimestamp();
    byte[] getPayload();
    long getStartTime();
    long getEndTime();
    int getWindow();
    String getRemoteName();
    String getHostName();
    boolean isConnected();
    boolean isClosed();
    String getToken();
    int getRetryCount();
    void setRetryCount(int statusResendCount);

    void setWindow(int windowSize, int lastSequenceNumber);
    void setToken(String authToken);

    boolean matchesChecksum(byte[] checksum);
    void setSessionId(UUID sessionId);
    void setTimestamp(long timestamp);
    void connect();
    void close();
    void setOwnerId(UUID mOwnerId);
    void setLimit(int mWindowLimit);

}

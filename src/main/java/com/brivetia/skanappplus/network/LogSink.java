package com.brivetia.skanappplus.network;

public interface LogSink {
    /**
     * Events and alerts take the same arguments; host is passed untyped.
     */
    public void logEvent(String port, String status, int count, Object host);

    public void logAlert(String port, String status, int count, Object host);

}

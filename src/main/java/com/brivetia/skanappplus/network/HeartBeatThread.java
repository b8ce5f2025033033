/*
 * Sends a HeartBeat channel message to the listener every interval seconds on its own thread until
 * cancel() is called.
 */
package com.brivetia.skanappplus.network;

import com.brivetia.skanappplus.messagefactory.ChannelMessageType;
import com.brivetia.skanappplus.messagefactory.Task;

public class HeartBeatThread extends Thread implements Task {
    private ChannelListener listener;
    /**
     * Volatile so that cancel() from another thread is seen by run().
     */
    private volatile boolean stopped;
    private int interval;

    public HeartBeatThread(int heartBeatInterval, ChannelListener channelListener){
        super();

        this.interval = heartBeatInterval;
        this.stopped = false;
        this.listener = channelListener;
    }

    public int getInterval() {
        return this.interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    private boolean sendHeartBeat(){
        if(listener != null) {
            return listener.onChannelMessage(ChannelMessageType.HeartBeat, null);
        }

        return false;
    }

    @Override
    public void run() {
        try {
            // A heartbeat still follows the current sleep even if cancel() came during it; the
            // flag is checked only after each send.
            do {
                // interval is read on each pass, so setInterval() takes effect from the next
                // sleep.
                Thread.sleep(interval * 1000);
                sendHeartBeat();

            } while (!stopped) ;

        }
        catch(Exception e){
            // An interrupt during sleep ends the thread here.
            logError(e.getMessage());
        }
    }

    @Override
    public void cancel() {
        stopped = true;
    }

    private void logError(String log){
    }
}

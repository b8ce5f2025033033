package com.brivetia.skanappplus.messagefactory;

import java.util.List;

public interface ScheduledMessage extends Message2 {
    byte[] getPayload();
    int getRank();
    String getAction();
    long getDeadline();
    String getReason();
    List<String> getEntries();
    String getUser();
    int getScore();
}

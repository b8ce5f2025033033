package com.brivetia.skanappplus.messagefactory;

import java.util.List;

public interface ListMessage extends Message2 {
    String getTitle();
    String getSummary();
    int getCount();
    List<String> getAliases();
    String getOwner();
    String getNote();
    byte[] getPayload();
    List<String> getNames();
    String getKey();
    String getValue();
    int getLevel();
    long getDuration();
    String getStatusText();
}

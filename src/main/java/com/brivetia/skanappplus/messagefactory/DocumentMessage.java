/*
 * Extends Message2 with document metadata: title, summary, notes, keyword, tag and category names,
 * weight, four long timestamps, and payload and blob bytes; getRequestGuid is redeclared
 * unchanged.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.UUID;

public interface DocumentMessage extends Message2 {
        byte[] getPayloadBytes();
        String getTitle();
        long getCreatedAt();
        long getUpdatedAt();
        long getDueAt();
        long getStartAt();
        int getWeight();
        String getSummary();
        String getNotes();
        String getKeyword();
        String getTagName();
        String getCategoryName();
        byte[] getBlob();
        @Override
        UUID getRequestGuid();
}

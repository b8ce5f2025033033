/*
 * Extends Message2 with mail-like fields: title, author, subject, recipient, tag, category, mode,
 * four timestamps, and header and signature bytes.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.UUID;

public interface MailMessage extends Message2 {
    byte[] getHeader();
    String getTitle();
    String getAuthor();
    @Override
    UUID getRequestGuid();
    String getTag();
    long getCreatedAt();
    int getMode();
    String getSubject();
    String getRecipient();
    String getCategory();
    long getModifiedAt();
    long getStartedAt();
    long getExpiresAt();
    byte[] getSignature();
}

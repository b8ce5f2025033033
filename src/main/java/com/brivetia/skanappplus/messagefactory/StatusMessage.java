/*
 * Extends Message2 with a numeric status code and message text.
 */
package com.brivetia.skanappplus.messagefactory;

public interface StatusMessage extends Message2 {
    int getStatusCode();
    String getMessage();
}

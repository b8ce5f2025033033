/*
 * Single-method contract for any object that exposes its payload as bytes.
 */
package com.brivetia.skanappplus.messagefactory;

public interface PayloadHolder {
    byte[] getPayload();
}

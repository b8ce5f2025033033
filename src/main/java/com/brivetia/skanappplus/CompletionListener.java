/*
 * Single callback signalled when an operation completes.
 */
package com.brivetia.skanappplus;

public interface CompletionListener
{
    void onComplete();
}

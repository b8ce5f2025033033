/*
 * A runnable unit of work with a priority that can be set and a cancel hook.
 */
package com.brivetia.skanappplus.messagefactory;

public interface Task {
    int getPriority();
    void setPriority(int value);
    void run();
    void cancel();
}

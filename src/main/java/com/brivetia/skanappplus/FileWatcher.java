/*
 * Watches one path for every FileObserver event and calls a CompletionListener whenever a file is
 * created or deleted there; the listener can be set or replaced at any time.
 */
package com.brivetia.skanappplus;

import android.os.FileObserver;

public class FileWatcher extends FileObserver {
    private String path;
    private CompletionListener listener = null;

    public FileWatcher(String path) {
        super(path, FileObserver.ALL_EVENTS);
        this.path = path;
    }

    @Override
    public void onEvent(int event, String path) {
        try {
            // Notify when a file is created or deleted in the watched folder
            if ((event & FileObserver.CREATE) != 0 || (event & FileObserver.DELETE) != 0) {
                if (this.listener != null) this.listener.onComplete();
            }
        } catch (Exception ex) {

        }
    }

    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }
}

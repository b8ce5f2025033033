package com.brivetia.skanappplus.network;

import com.brivetia.skanappplus.messagefactory.ChannelMessageType;
import com.brivetia.skanappplus.messagefactory.MessageCodec;
import com.brivetia.skanappplus.messagefactory.SecureKeyEntry;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * Worker thread that sleeps on the semaphore; each permit runs one pass matching queued keys
 * against loaded entries, moving matches from pending to completed.
 */
public class ContentTransferThread extends Thread {
   private ArrayList<SecureKeyEntry> pending = new ArrayList<SecureKeyEntry>();
    private ArrayList<SecureKeyEntry> completed = new ArrayList<SecureKeyEntry>();
    private ArrayList<SecureKeyEntry> queue = new ArrayList<SecureKeyEntry>();
    private boolean paused = false;
    private volatile boolean stopRequested = false;
    private Semaphore semaphore = null;
    private ChannelListener listener = null;

    public ContentTransferThread(Semaphore semaphore, ChannelListener listener) {
        this.setName("ContentTransfer");
        this.semaphore = semaphore;
        this.listener = listener;
        this.reload();
        this.notifyCountChanged();
    }

    public int getPendingCount() {
        // Counts both pending and completed entries, not just the ones still waiting.
        return pending.size() + completed.size();
    }

    private boolean notifyCountChanged() {
        if (this.listener != null) {
            this.listener.onChannelMessage(ChannelMessageType.PendingContentCountChanged, getPendingCount());
        }
        return true;
    }
    /**
     * A key already in the queue is ignored, so the queue holds at most one entry per key.
     */
    private void addPending(SecureKeyEntry content){
        int i=0;
        for (i=0; i< queue.size(); i++){
            if (queue.get(i).matchesKey(content.getKey())) {
                return;
            }
        }
        queue.add(content);
    }

    public void queueContent(String prompt, String hostId, byte[] key) {
        SecureKeyEntry content = new SecureKeyEntry(prompt, hostId, key);
        this.addPending(content);
        // A permit is released only while the flag set by setReady(true) is on; otherwise the
        // entry waits for the next wake-up.
        if (this.paused) {
            this.semaphore.release();
        }
    }

    public void setReady(boolean ready) {
        this.paused = ready;
        if (this.paused) {
            this.semaphore.release();
        }
    }

    private void activateMatching(SecureKeyEntry content) {
        SecureKeyEntry next = null;
        // Walks backwards so removing at i does not shift entries not yet visited.
        for (int i=pending.size()-1; i>= 0; i--){
            next = pending.get(i);
            if (content.matchesKey(next.getKey())){
                pending.remove(i);
                completed.add(next);
                this.notifyNewContent(next);
            }
        }
        // Hints are file paths; completed entries whose file no longer exists are dropped.
        for (int i=completed.size()-1; i>=0; i--){
            SecureKeyEntry item = completed.get(i);
            File s = new File(item.getHint());
            if (s.exists()==false){
                completed.remove(i);
            }
        }
    }

    private void processAll() {
        for (int i = 0; i < queue.size(); i++) {
            activateMatching(queue.get(i));
        }
        this.notifyCountChanged();
    }

    /**
     * Removes only the first queued entry whose key matches.
     */
    public void removeMatching(String hostId, byte[] key) {
        int i = 0;
        for (i = 0; i < queue.size(); i++) {
            if (queue.get(i).matchesKey(key)) {
                queue.remove(i);
                break;
            }
        }
    }

    private boolean containsPending(SecureKeyEntry content) {
        int i = 0;
        for (i = 0; i < queue.size(); i++) {
            if (queue.get(i).matchesKey(content.getKey())) {
                return true;
            }
        }
        return false;
    }

    private File[] listFiles() {
        // no content directory is scanned
        return null;
    }

    /**
     * Returns false on any read error or parse failure; on success the entry keeps the path as its
     * hint and joins pending.
     */
    public boolean loadFile(String path) {
        File file = new File(path);
        byte[] bytes = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            bytes = new byte[(int) file.length()];
            fis.read(bytes);
            fis.close();
        } catch (Exception ex) {
            return false;
        }
        int[] offset = new int[1];
        offset[0] = 0;
        StringBuilder hostName = new StringBuilder();
        StringBuilder ipAddrType = new StringBuilder();
        byte[] httpAddr = new byte[24];
        if (MessageCodec.parseHostList(bytes, hostName, ipAddrType, httpAddr)) {
            SecureKeyEntry entry = new SecureKeyEntry(hostName.toString(), ipAddrType.toString(), httpAddr);
            entry.setHint(path);
            pending.add(entry);
            return true;
        }
        return false;
    }

    public void reload() {
        // Both lists are emptied before loading, so entries from earlier loads do not survive a
        // reload.
        pending.clear();
        completed.clear();
        File[] files = listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                loadFile(files[i].getPath());
            }
        }
    }

    /**
     * Acts only on the first file whose path contains the id text, and removes only the first
     * completed entry with that path, ignoring case.
     */
    public void deleteContent(UUID server_id) {
        int i = 0;
        int j = 0;
        String ss = server_id.toString();
        File[] files = listFiles();
        if (files != null) {
            for (i = 0; i < files.length; i++) {
                String path = files[i].getPath();
                j = path.indexOf(ss);
                if (j >= 0) {
                    for (j = 0; j < completed.size(); j++) {
                        if (completed.get(j).getHint().equalsIgnoreCase(path)) {
                            completed.remove(j);
                            break;
                        }
                    }
                    files[i].delete();
                    break;
                }
            }
            this.notifyCountChanged();
        }
    }

    public void onContentReceived(SecureKeyEntry content) {
        if (content == null) {
            return;
        }
        int i = 0;
        String s = content.getHint();
        // A null or empty hint is ignored. The content goes back to pending only if
        // consumeAttempt() returns true.
        if ((s != null) && (s.isEmpty() == false)) {
            File file = new File(s);
            for (i = 0; i < completed.size(); i++) {
                if (completed.get(i).getHint().equalsIgnoreCase(s)) {
                    completed.remove(i);
                    if (content.consumeAttempt())
                    {
                        pending.add(content);
                    }
                    break;
                }
            }
        }
    }

    private boolean removeActive(SecureKeyEntry content) {
        for (int i = 0; i < pending.size(); i++) {
            if (pending.get(i).getHint().equalsIgnoreCase(content.getHint())) {
                pending.remove(i);
                return true;
            }
        }
        return false;
    }

    private boolean notifyNewContent(SecureKeyEntry content) {
        if (this.listener != null) {
            // A true result from the listener moves the entry from pending to completed.
            if(this.listener.onChannelMessage(ChannelMessageType.NewContent, content)) {
                if (this.removeActive(content)){
                    completed.add(content);
                }
            }
        }
        return true;
    }

    public void cancel(){
        // The flag is set before the release so the woken loop sees it and exits.
        this.stopRequested = true;
        this.semaphore.release();
    }

    @Override
    public void run() {
        try {
            while (true) {
                if (this.stopRequested) {
                    return;
                }
                try {
                     this.semaphore.acquire();
                } catch (InterruptedException e) {
                    System.out.println(this.getName()+" _semaphoreContent.acqure()."+e.getMessage());
                    // Interrupt status is restored; the exception ends the loop through the outer
                    // catch.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
                // Checked again after waking so a cancel() wake-up returns without processing.
                if (this.stopRequested) {
                    return;
                }
                this.processAll();
            }
        }catch (Exception ex){
            // the thread ends; the semaphore is released below
        }
        finally {
            // One permit is released on every exit, so another thread waiting on the same
            // semaphore can proceed.
            this.semaphore.release();
            System.out.println(this.getName()+" done.");
        }
    }
}

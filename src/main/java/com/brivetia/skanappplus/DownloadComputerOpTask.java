/*
 * Runs one FileNode's chunked copy on a background thread. For each chunk it asks
 * transfer.uploadPage for a run id, waits on that run's semaphore for the reply, then writes the
 * returned FileChunkInfo payload with uploadChunk, until it reaches the chunk count that the
 * replies report. With fromUri the chunks go to a unique temp file, which is passed with
 * remotePath to fetchItem and then deleted; otherwise they go straight to remotePath. Every run id
 * is kept in requestIds so cancelRequests can release waiters and cancel runs after an exception
 * or a failed result. Progress and the final outcome reach the UI thread through onProgressUpdate
 * and showResult.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.brivetia.skanappplus.messagefactory.FileChunkInfo;
import com.brivetia.skanappplus.messagefactory.Message2;
import com.brivetia.skanappplus.messagefactory.MessageType;
import com.brivetia.skanappplus.messagefactory.StatusMessage;
import com.brivetia.skanappplus.network.Go2GetNetwork;
import com.brivetia.skanappplus.pdf.Position;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Copies one FileNode from folder, chunk by chunk, through CloudTransfer. On success it reports
 * folder/label, or the name returned by the first chunk, to onFileDownloaded.
 */
public class DownloadComputerOpTask extends AsyncTask<Void,Integer,Boolean> {

    private static final String logTag = "DownloadAsyncComputerOp";
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private FileNode item = null;
    private String folder = null;
    private String destination = null;
    private MainActivity activity = null;
    private boolean fromUri = false;
    /**
     * Every run id this task has started, in order; cancelRequests walks it to release and cancel
     * each one.
     */
    private ArrayList<UUID> requestIds = new ArrayList<UUID>();
    /**
     * Cleared once the first reply reports more than one chunk; a UI-thread Runnable later applies
     * its current value to the progress bar.
     */
    private boolean indeterminate = true;
    private CloudTransfer transfer = null;
    /**
     * Volatile because requestCancel runs on a different thread from doInBackground, which polls
     * the flag after each uploadPage call and after each reply.
     */
    private volatile boolean cancelled = false;

    /**
     * Builds destination from folder, File.separator and the label, e.g. folder "/sdcard/Scans"
     * with label "a.pdf" gives "/sdcard/Scans/a.pdf".
     */
    public DownloadComputerOpTask(FileNode item, String folder, boolean fromUri, ProgressBar progressBar, CloudTransfer transfer, MainActivity activity) {
        this.item = item;
        this.folder = folder;
        this.fromUri = fromUri;
        this.progressBar = progressBar;
        // Without fromUri, a name returned by the first chunk replaces what onFileDownloaded
        // receives.
        destination = String.format("%s%s%s", this.folder, File.separator, this.item.getLabel());
        indeterminate = true;
        this.transfer = transfer;
        this.activity = activity;
    }

    /**
     * Only sets the flag; doInBackground notices it at its next check, cancels the current run and
     * returns false.
     */
    public void requestCancel() {
        cancelled = true;
    }

    protected Boolean doInBackground(Void... params) {
        try {
            // Transfer calls fill this with error text on failure, and that text becomes
            // errorMessage.
            StringBuilder transferId = new StringBuilder();
            String label = item.getLabel();
            // One request id is shared by every chunk of this file, while each chunk gets its own
            // run id from uploadPage.
            UUID requestId = UUID.randomUUID();
            String remotePath = String.format("%s%s%s", folder, File.separator, label);
            // Unique path in the app's temp folder, used only when fromUri is set.
            String tempPath = FileNode.buildUniqueTempPath(MainActivity.getFolderPath("SkanAppPlus/Temp"), label);
            int chunkCount = 0;
            // Set once the progress bar switches to per-chunk progress.
            boolean showChunkProgress = false;
            // Starts at 1 so the do-while runs once to learn the real chunk count from the first
            // reply; each later reply overwrites it.
            long chunks = 1;
            do {
                Position p = new Position(Go2GetNetwork.replyTimeoutMs);
                // Requests the chunk at index chunkCount with maxChunkBytes as the size limit; a
                // null run id means the request failed, and transferId then holds the reason.
                UUID runId = transfer.uploadPage(0, item.displayName, item.sourcePath, item.storagePath, remotePath, item.getPath(), Go2GetNetwork.maxChunkBytes, chunkCount, requestId, p, transferId);
                if (runId == null) {
                    errorMessage = transferId.toString();
                    return false;
                } else {
                    // Checked before the run id is recorded, so a cancelled run is cancelled at
                    // once rather than left for cancelRequests.
                    if (cancelled) {
                        transfer.cancelTransfer(runId);
                        return false;
                    }
                    requestIds.add(runId);
                    Semaphore semaphore = transfer.getSemaphore(runId);
                    if (semaphore != null) {
                        // Blocks until the reply releases the semaphore or p.offset milliseconds
                        // pass; the return value is not checked, so a timeout appears as a null
                        // message below.
                        semaphore.tryAcquire(p.offset, TimeUnit.MILLISECONDS);
                        transfer.releaseSemaphore(runId);
                    }
                    Message2 msg = transfer.getTransferItem(runId);
                    // Checked a second time so that a cancel arriving during the wait stops the
                    // task before the payload is written.
                    if (cancelled) {
                        transfer.cancelTransfer(runId);
                        return false;
                    }
                    if (msg == null) {
                        // Integer division turns the timeout into whole seconds, e.g. 30000 ms
                        // reads as "30" followed by the localized unit.
                        errorMessage = String.format(MainActivity.getLocalizedString("error_file_transfer_timeout"), String.format("%d %s", Go2GetNetwork.replyTimeoutMs / 1000, MainActivity.getLocalizedString("uom_second")));
                        return false;
                    } else if (msg.getType() == MessageType.Error) {
                        errorMessage = ((StatusMessage) msg).getMessage();
                        return false;
                    } else {
                        FileChunkInfo checkTransfer = (FileChunkInfo) msg;
                        chunks = checkTransfer.getChunkCount();
                        // Switches to determinate progress at most once, and only for multi-chunk
                        // files; a one-chunk file keeps the spinner.
                        if (progressBar != null && indeterminate && chunks > 1) {
                            indeterminate = false;
                            // ProgressBar must be changed on the UI thread, so the change is
                            // posted there; any exception inside is swallowed.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progressBar.setIndeterminate(indeterminate);
                                    } catch (Exception ex) {}
                                }
                            });
                            showChunkProgress = true;
                        }
                        if (fromUri) {
                            // On download we have to download to temp folder and then copy to the file stream.
                            StringBuilder tempBuilder = new StringBuilder();
                            if (!transfer.uploadChunk(checkTransfer.getPayload(), tempPath, chunks, checkTransfer.getChunkIndex(), tempBuilder, transferId)) {
                                errorMessage = transferId.toString();
                                return false;
                            }
                            // Only the first chunk may return a new file name.
                            if (chunkCount == 0 && tempBuilder.length() > 0) {
                                tempPath = tempBuilder.toString();
                            }
                        } else {
                            StringBuilder tempBuilder = new StringBuilder();
                            if (!transfer.uploadChunk(checkTransfer.getPayload(), remotePath, chunks, checkTransfer.getChunkIndex(), tempBuilder, transferId)) {
                                errorMessage = transferId.toString();
                                return false;
                            }
                            // Only the first chunk may return a new file name.
                            if (chunkCount == 0 && tempBuilder.length() > 0) {
                                remotePath = tempBuilder.toString();
                                destination = remotePath;
                            }
                        }
                        // Counted only after a successful write, so the loop ends after the number
                        // of chunks the replies reported.
                        chunkCount++;
                        if (showChunkProgress) {
                            // Float division avoids truncation to 0, e.g. chunk 3 of 8 gives 3/8 ×
                            // 100 = 37.5, cast to 37; onProgressUpdate does not read the second
                            // value.
                            publishProgress((int) (((float)chunkCount / chunks) * 100), chunkCount);
                        }
                    }
                }
            } while (chunkCount < chunks);
            if (fromUri) {
                // On download we have to download to temp folder and then copy to the file stream.
                StringBuilder tempBuilder = new StringBuilder();
                // Called once all chunks are in tempPath. The temp file is deleted on either
                // outcome. On success, a delete exception sets errorMessage but the task still
                // returns true.
                if (!transfer.fetchItem(tempPath, remotePath, tempBuilder, transferId)) {
                    errorMessage = transferId.toString();
                    try {
                        File tempFile = new File(tempPath);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        errorMessage = ex.getMessage();
                    }
                    return false;
                } else {
                    try {
                        File tempFile = new File(tempPath);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        errorMessage = ex.getMessage();
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            // Any exception, including a failed cast of the reply, releases and cancels every
            // recorded run before the task fails.
            cancelRequests();
            errorMessage = ex.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Releasing each semaphore first wakes any thread still waiting on that run; the first
     * exception ends the loop silently, leaving later runs uncancelled.
     */
    private void cancelRequests() {
        try {
            for (UUID runId : requestIds) {
                Semaphore semaphore = transfer.getSemaphore(runId);
                if (semaphore != null) {
                    semaphore.release();
                }
                transfer.cancelTransfer(runId);
            }
        } catch(Exception ex) {}
    }

    @Override
    protected void onProgressUpdate(Integer... progress){
        if (progressBar != null) {
            // Only the percentage in progress[0] is used.
            progressBar.setProgress(progress[0]);
        }
    }

    // can use UI thread here
    protected void onPreExecute() {
        // Starts as a spinner; doInBackground switches it to determinate when a multi-chunk reply
        // arrives.
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    // can use UI thread here
    protected void onPostExecute(final Boolean result) {
        showResult(result);
    }

    /**
     * Hides the bar. On failure it shows errorMessage offset by the toolbar height and cancels the
     * recorded runs; on success it passes destination to onFileDownloaded. Any exception here is
     * shown without the offset.
     */
    protected void showResult(final Boolean result) {
        try {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }
            if (!result) {
                if (errorMessage != null) activity.showMessage(errorMessage, activity.previewView.getToolbarHeight());
                cancelRequests();
            } else {
                activity.onFileDownloaded(destination);
            }
        } catch (final Exception ex) {
            if (activity != null) {
                activity.showMessage(ex.getMessage());
            }
        }
    }

}

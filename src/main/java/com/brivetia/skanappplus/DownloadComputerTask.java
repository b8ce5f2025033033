/*
 * Copies a list of FileNodes into one destination on a background thread, file by file and chunk
 * by chunk. For each file it requests chunks from transfer.uploadPage, waits on each run's
 * semaphore, and writes each FileChunkInfo payload with uploadChunk. With fromUri the payload goes
 * into a unique temp file that fetchItem then receives with localPath; otherwise it goes straight
 * into localPath. Progress is shown per chunk for a single multi-chunk file and per file for
 * several files, and any failure stops the whole batch. All run ids go into requestIds so
 * cancelRequests can release and cancel them, and showResult reports a summary or the error on the
 * UI thread.
 */
package com.brivetia.skanappplus;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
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

public class DownloadComputerTask extends AsyncTask<Void,Integer,Boolean> {

    private static final String logTag = "DownloadAsyncComputer";
    private ArrayList<FileNode> items = null;
    private ProgressBar progressBar = null;
    private String destination = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    /**
     * Fixed at construction; the loop and the progress arithmetic use it instead of items.size().
     */
    private int count = 0;
    private boolean fromUri = false;
    /**
     * Shared by both progress modes: whichever mode first switches the bar to determinate clears
     * it, so the switch is posted at most once.
     */
    private boolean indeterminate = true;
    private boolean hasImages = false;
    /**
     * Volatile because requestCancel runs on another thread; doInBackground polls it after each
     * uploadPage call and after each reply.
     */
    private volatile boolean cancelled = false;
    private CloudTransfer transfer = null;
    private ArrayList<UUID> requestIds = new ArrayList<UUID>();

    /**
     * Calls setIndeterminate directly, so progressBar must be non-null here, even though the UI
     * callbacks check for null.
     */
    public DownloadComputerTask(ArrayList<FileNode> items, String destination, boolean fromUri, ProgressBar progressBar, CloudTransfer transfer, MainActivity activity) {
        this.items = items;
        this.destination = destination;
        this.fromUri = fromUri;
        this.progressBar = progressBar;
        count = this.items.size();
        indeterminate = true;
        this.progressBar.setIndeterminate(indeterminate);
        this.transfer = transfer;
        this.activity = activity;
    }

    public void requestCancel() {
        cancelled = true;
    }

    /**
     * Lowercases the label and matches by suffix, so "Scan.JPG" and "doc.Pdf" both count, while
     * "notes.txt" does not.
     */
    private boolean isImageFile(String label) {
        String tempName = label.toLowerCase();
        return tempName.toLowerCase().endsWith(".jpeg") || tempName.toLowerCase().endsWith(".jpg")
                || tempName.toLowerCase().endsWith(".bmp") || tempName.toLowerCase().endsWith(".pdf")
                || tempName.toLowerCase().endsWith(".png");
    }

    protected Boolean doInBackground(Void... params) {
        try {
            StringBuilder transferId = new StringBuilder();
            // Files finished so far; counted only in per-file progress mode.
            int fileCount = 0;
            for (int i = 0; i < count; i++) {
                FileNode node = items.get(i);
                String label = node.getLabel();
                // hasImages never resets. After the first image, AppLog.postFlag(1) runs for every
                // later file, including non-image ones.
                if (!hasImages && isImageFile(label)) {
                    hasImages = true;
                }
                // A fresh temp path for each file, used only when fromUri is set.
                String tempPath = FileNode.buildUniqueTempPath(MainActivity.getFolderPath("SkanAppPlus/Temp"), label);
                // One request id for all chunks of this file; each chunk still gets its own run
                // id.
                UUID requestId = UUID.randomUUID();

                // remotePath and localPath start equal. Only localPath can be replaced by a name
                // from the first chunk, and fetchItem receives localPath.
                String remotePath = String.format("%s%s%s", destination, File.separator, label);
                String localPath = String.format("%s%s%s", destination, File.separator, label);
                int chunkCount = 0;
                // Set once progress is reported per chunk instead of per file.
                boolean showChunkProgress = false;
                // Set to 1 so the do-while runs once to learn the real chunk count, which each
                // reply then overwrites.
                long chunks = 1;
                do {
                    // The low 32 bits of the current time in milliseconds, taken anew for each
                    // chunk request.
                    int imageId = (int) System.currentTimeMillis();
                    Position p = new Position(Go2GetNetwork.replyTimeoutMs);
                    UUID runId = transfer.uploadPage(imageId, node.displayName, node.sourcePath, node.storagePath, remotePath, node.getPath(), Go2GetNetwork.maxChunkBytes, chunkCount, requestId, p, transferId);
                    if (runId == null) {
                        errorMessage = transferId.toString();
                        return false;
                    } else {
                        if (cancelled) {
                            transfer.cancelTransfer(runId);
                            return false;
                        }
                        requestIds.add(runId);
                        Semaphore semaphore = transfer.getSemaphore(runId);
                        if (semaphore != null) {
                            // Waits up to p.offset ms for the reply. The result is ignored, so a
                            // missing reply appears as a null message below.
                            semaphore.tryAcquire(p.offset, TimeUnit.MILLISECONDS);
                            transfer.releaseSemaphore(runId);
                        }
                        Message2 msg = transfer.getTransferItem(runId);
                        // Checked again after the wait so that a cancel arriving during it stops
                        // the batch before the payload is written.
                        if (cancelled) {
                            transfer.cancelTransfer(runId);
                            return false;
                        }
                        if (msg == null) {
                            // Integer division gives whole seconds, e.g. 30000 ms reads as "30"
                            // followed by the localized unit.
                            errorMessage = String.format(MainActivity.getLocalizedString("error_file_transfer_timeout"), String.format("%d %s", Go2GetNetwork.replyTimeoutMs / 1000, MainActivity.getLocalizedString("uom_second")));
                            return false;
                        } else if (msg.getType() == MessageType.Error) {
                            errorMessage = ((StatusMessage) msg).getMessage();
                            return false;
                        } else {
                            FileChunkInfo checkTransfer = (FileChunkInfo) msg;
                            chunks = checkTransfer.getChunkCount();
                            // Chunk progress is used only for a one-file batch. With several files
                            // the bar tracks whole files, because chunkCount restarts for each
                            // file and the chunk percentage would restart with it.
                            if (indeterminate && chunks > 1 && count == 1) {
                                indeterminate = false;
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
                                if (!transfer.uploadChunk(checkTransfer.getPayload(), localPath, chunks, checkTransfer.getChunkIndex(), tempBuilder, transferId)) {
                                    errorMessage = transferId.toString();
                                    return false;
                                }
                                // Only the first chunk may return a new file name.
                                if (chunkCount == 0 && tempBuilder.length() > 0) {
                                    localPath = tempBuilder.toString();
                                }
                            }
                            chunkCount++;
                            if (showChunkProgress) {
                                // Float division, e.g. chunk 2 of 5 gives 2/5 × 100 = 40;
                                // onProgressUpdate reads only the first value.
                                publishProgress((int) (((float)chunkCount / chunks) * 100), chunkCount);
                            }
                        }
                    }
                } while (chunkCount < chunks);
                if (fromUri) {
                    // On download we have to download to temp folder and then copy to the file stream.
                    StringBuilder tempBuilder = new StringBuilder();
                    // Runs after the last chunk is in tempPath. The temp file is then deleted on
                    // both outcomes, and a delete error is only printed.
                    if (!transfer.fetchItem(tempPath, localPath, tempBuilder, transferId)) {
                        errorMessage = transferId.toString();
                        try {
                            File tempFile = new File(tempPath);
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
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
                        }
                    }
                }
                // Per-file progress, e.g. after the second of 3 files 2/3 × 100 = 66.7 becomes 66.
                // In a one-file batch the bar stays indeterminate, though progress is still
                // published.
                if (!showChunkProgress) {
                    if (indeterminate && count > 1) {
                        indeterminate = false;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    progressBar.setIndeterminate(indeterminate);
                                } catch (Exception ex) {}
                            }
                        });
                    }
                    fileCount++;
                    publishProgress((int)(((float)fileCount/count) * 100), fileCount);
                }
                if (hasImages) {
                    AppLog.postFlag(1);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            // Any exception, such as a failed reply cast, releases and cancels every recorded run
            // before the batch fails.
            cancelRequests();
            errorMessage = ex.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Releasing each semaphore first wakes any thread still waiting on that run; the first
     * exception ends the loop silently.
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
        // Only the percentage in progress[0] is used.
        if (progressBar != null) {
            progressBar.setProgress(progress[0]);
        }
    }

    // can use UI thread here
    protected void onPreExecute() {
        // Starts as a spinner; doInBackground switches it once chunk or file progress can be
        // shown.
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
     * Runs on the UI thread after the batch, resetting and hiding the bar before any message.
     */
    protected void showResult(final Boolean result) {
        try {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }
            String text = "";
            if (result) {
                if (fromUri) {
                    // For a Uri destination, the message names the decoded last path segment of
                    // that Uri.
                    text = Uri.decode(Uri.parse(destination).getLastPathSegment());
                } else {
                    // For a file path, the text is cut to start at the Pictures folder, e.g.
                    // "/storage/emulated/0/Pictures/Scans" gives "Pictures/Scans"; an index of 0
                    // or -1 keeps the whole path.
                    int index = destination.indexOf(Environment.DIRECTORY_PICTURES);
                    if (index > 0) {
                        text = destination.substring(index);
                    } else {
                        text = destination;
                    }
                }
                // The count with a trailing space, e.g. "3 ", is the first format argument and
                // text is the second.
                String files = String.format("%d ", count);
                String arg1 = String.format(MainActivity.getLocalizedString("file_copied_success"), files, text);
                // The success message is shown only when previewView exists, below the toolbar
                // once its height is known.
                if (activity.previewView != null) {
                    if (activity.previewView.getToolbarHeight() > 0) {
                        // Appends the platform line separator and nothing else to the message.
                        activity.showMessage(String.format("%s%s%s", arg1, System.getProperty("line.separator"), ""), activity.previewView.getToolbarHeight());
                    } else {
                        activity.showMessage(String.format("%s%s%s", arg1, System.getProperty("line.separator"), ""));
                    }
                }
            } else if (errorMessage != null) {
                cancelRequests();
                // Without previewView the message is shown without the toolbar offset. Any
                // exception goes to the catch below, which shows its message.
                if (activity.previewView != null) {
                    activity.showMessage(errorMessage, activity.previewView.getToolbarHeight());
                } else {
                    activity.showMessage(errorMessage);
                }
            }
        } catch (Exception ex) {
            // Exceptions from the UI work above are shown without the toolbar offset.
            activity.showMessage(ex.getMessage());
        }
    }



}

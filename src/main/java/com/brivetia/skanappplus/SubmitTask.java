/*
 * Submits the current page from a background thread. It checks that the session is running, shows
 * a flash on the overlay, sets the session's page index from MainActivity.pageIndex, then triggers
 * flash feedback. Each overlay step is posted to the UI thread, and the worker blocks on a
 * zero-permit semaphore until that step's finally releases it, so the steps run strictly in that
 * order. Afterwards onPostExecute continues automatically if the activity asks for it; otherwise
 * it shows the error, calling onSubmitUnavailable as well when errorBit was set.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.util.concurrent.Semaphore;

public class SubmitTask extends AsyncTask<Void,Integer,Boolean> {

    private static final String logTag = "DoSubmitAsync";
    private boolean flag;
    private PageViewCallbacks session = null;
    private ProgressBar progressBar = null;
    private PreviewOverlay overlay = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private int errorFlags = 0;
    /**
     * Bit set when the session is neither running nor capturing. onPostExecute then calls
     * onSubmitUnavailable.
     */
    private int errorBit = 1;

    public SubmitTask(PageViewCallbacks session, boolean previewMode, PreviewOverlay overlay, ProgressBar progressBar, MainActivity activity) {
        this.session = session;
        this.overlay = overlay;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    protected Boolean doInBackground(Void... params) {
        try {
            // A stopped session fails without a message. Only one not capturing sets errorBit, so a
            // stopped but capturing session fails silently.
            if (!this.session.isRunning()) {
                if (!this.session.isCapturing()) {
                    errorFlags |= errorBit;
                }
                return false;
            }
            // Starts with no permits, so each acquire below blocks until the matching UI Runnable
            // releases one.
            final Semaphore semaphore = new Semaphore(0);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        overlay.showFlash();
                        overlay.postInvalidate();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Released in finally so that a failing overlay call still wakes the
                        // worker instead of leaving it blocked.
                        semaphore.release();
                    }
                }
            });
            try {
                semaphore.acquire();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                Thread.currentThread().interrupt();
                throw new RuntimeException(ex);
            }
            // Runs only after the flash step has finished on the UI thread.
            session.setPageIndex(MainActivity.pageIndex);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        overlay.flashFeedback(true, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        semaphore.release();
                    }
                }
            });
            try {
                semaphore.acquire();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                Thread.currentThread().interrupt();
                throw new RuntimeException(ex);
            } finally {
                semaphore.release();
            }
        } catch(Exception ex) {
            errorMessage = ex.getMessage();
            return false;
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... progress){
        if (progressBar != null) {
            progressBar.setProgress(progress[0]);
        }
    }

    // can use UI thread here
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    // can use UI thread here
    protected void onPostExecute(final Boolean result) {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }
        if (result) {
            // Success continues only when autoContinueAfterSubmit is set; otherwise nothing more
            // happens.
            if (activity.autoContinueAfterSubmit) activity.continueAfterSubmit();
        } else {
            if (errorMessage != null && activity != null) activity.showMessage(errorMessage);
            // Only the not-running, not-capturing case sets errorBit; an exception leaves it
            // clear, so only the message is shown.
            if ((errorFlags & errorBit) > 0) {
                activity.onSubmitUnavailable();
            }
        }
    }

}

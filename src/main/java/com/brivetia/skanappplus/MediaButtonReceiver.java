/*
 * Turns headset plug events and button presses into the three logical buttons A, B and C.
 * onReceive tracks plug state from headset-plug broadcasts and counts media-button presses, but
 * only while a headset is plugged in. onKeyPress counts key codes that the app passes in. Both
 * feed one static press counter, post a timer on the first press of a burst, and when the window
 * ends map the count to a button for dispatchButton. dispatchButton calls the listener when one is
 * set and otherwise sends a local broadcast. Presses are dropped while AppLog.autoCropRunning is
 * set.
 */
package com.brivetia.skanappplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MediaButtonReceiver extends BroadcastReceiver {
    public static final int SHORT_PRESS_MS = 200;
    public static final int LONG_PRESS_MS = 900;

    /**
     * Static, so plug state and the press count are shared by all instances of this receiver;
     * onKeyPress on one instance sees a plug event received by another.
     */
    private static boolean headsetPlugged = false;
    /**
     * Set by any headset-plug broadcast and cleared at the next onKeyPress call.
     */
    private static boolean headsetEventSeen = false;
    private static CodeBuffer pressCounter = new CodeBuffer();
    /**
     * Length of the counting window in milliseconds, read each time a first press posts its timer;
     * with 700, presses arriving within 700 ms of the first belong to one burst.
     */
    public static int pressWindowMs = 700;
    /**
     * When true and a headset is plugged, a single onKeyPress press whose first key was volume up
     * gives B instead of A.
     */
    public static boolean secondaryEnabled = false;
    /**
     * Per-instance listener; while it is null, buttons go out as a local broadcast instead.
     */
    private MediaButtonListener callback = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // A missing "state" extra reads as 4, which matches neither branch, so only
            // headsetEventSeen changes.
            int state = intent.getIntExtra("state", 4);
            headsetEventSeen = true;
            if (state == 0) {
                headsetPlugged = false;
                if (callback != null) {
                    callback.setButtonVisible(headsetPlugged);
                }
            } else if (state == 1) {
                headsetPlugged = true;
                notifyHeadsetState(context);
            }
            return;
        } else {
            boolean silentMode = headsetPlugged;
            if (headsetPlugged && action.equals(Intent.ACTION_MEDIA_BUTTON)) {

                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return;
                }

                // The listed cases fall through to default, so every key code is counted the same
                // way.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_VOICE_ASSIST:
                    default:
                        // Only key-down events are counted.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // While auto crop runs, the press is not counted and the listener is
                            // told to reset.
                            if (AppLog.autoCropRunning) {
                                if (callback != null) callback.reset();
                                return;
                            }
                            pressCounter.push(event.getKeyCode());
                            // new Handler() binds to the calling thread's Looper, so the timer
                            // runs on the thread that received the broadcast.
                            Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                public void run() {
                                    // Auto crop may have started during the window, so the
                                    // collected presses are thrown away rather than dispatched.
                                    if (AppLog.autoCropRunning) {
                                        pressCounter.clear();
                                        return;
                                    }
                                    // One press gives C and resumes counting if it was suspended,
                                    // otherwise B or A depending on isSingleVoiceAssist. Two presses
                                    // give B. Three or more suspend counting and give C. The count
                                    // is cleared every time.
                                    if (pressCounter.getPressCount() == 1) {
                                        if (pressCounter.isSuspended()) {
                                            pressCounter.resume();
                                            dispatchButton(context, MediaButtonType.ButtonC, false);
                                        }
                                else {
                                            dispatchButton(context, (headsetPlugged && pressCounter.isSingleVoiceAssist()) ? MediaButtonType.ButtonB : MediaButtonType.ButtonA, false);
                                        }
                                    } else if (pressCounter.getPressCount() == 2) { // Double presses
                                        dispatchButton(context, MediaButtonType.ButtonB, false);
                                    } else if (pressCounter.getPressCount() >= 3) {
                                        pressCounter.suspend();

                                        dispatchButton(context, MediaButtonType.ButtonC, false);
                                    }
                                    pressCounter.clear();
                                }
                            };
                            // Only the press that brings the count to 1 posts the timer; later
                            // presses in the window only raise the count, so one runnable decides
                            // for the whole burst. Example: three presses within 700 ms leave the
                            // count at 3, and the runnable suspends counting and sends C.
                            if (pressCounter.getPressCount() == 1) {
                                handler.postDelayed(r, pressWindowMs);
                            }
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            // the button is let go: its next press counts
                            resetPresses();
                        }
                        break;
                }
            } else if (!silentMode) {
                if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {

                }
            }
        }
    }

    /**
     * Clears the counter's pending flag without touching the count.
     */
    public void resetPresses() {
        pressCounter.clearPending();
    }

    /**
     * Groups key presses that the app passes in. Unlike onReceive, it works whether or not a
     * headset is plugged, and it sends volume down straight through.
     */
    public void onKeyPress(final Context context, int keyCode, final boolean fromGui) {
        if (context == null) return;

        boolean silentMode = headsetPlugged;
        if (headsetEventSeen) {
            headsetEventSeen = false;
        }

        if (AppLog.autoCropRunning) {
            if (callback != null) callback.reset();
            return;
        }

        // While a press is still pending, further key presses are ignored entirely.
        if (pressCounter.isPending()) {
            return;
        }

        // Volume down is delivered as button C immediately
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            dispatchButton(context, MediaButtonType.ButtonC, fromGui);
            return;
        }

        pressCounter.push(keyCode);
        Handler handler = new Handler();
        final Context finalContext = context;

        Runnable r = new Runnable() {
            public void run() {
                // Same mapping as onReceive except for the single-press choice: with a headset
                // plugged and secondaryEnabled on, B if the first key was volume up, otherwise A.
                if (pressCounter.getPressCount() == 1) { // Single short presses
                    if (pressCounter.isSuspended()) {
                        pressCounter.resume();
                        dispatchButton(finalContext, MediaButtonType.ButtonC, fromGui);
                    } else {
                        if (headsetPlugged) {
                            if (secondaryEnabled) {
                                dispatchButton(finalContext, pressCounter.isFirstVolumeUp() ? MediaButtonType.ButtonB : MediaButtonType.ButtonA, fromGui);
                            } else {
                                dispatchButton(finalContext, MediaButtonType.ButtonA, fromGui);
                            }
                        } else {
                            dispatchButton(finalContext, MediaButtonType.ButtonA, fromGui);
                        }
                    }
                } else if (pressCounter.getPressCount() == 2) { // Double presses
                    dispatchButton(finalContext, MediaButtonType.ButtonB, fromGui);
                } else if (pressCounter.getPressCount() >= 3) {
                    pressCounter.suspend();
                    dispatchButton(finalContext, MediaButtonType.ButtonC, fromGui);
                }
                pressCounter.clear();
            }
        };

        // As in onReceive, only the first press of a burst posts the timer.
        if (pressCounter.getPressCount() == 1) {
            handler.postDelayed(r, pressWindowMs);
        }
    }

    private void notifyHeadsetState(Context context) {
        if (callback != null) {
            callback.setButtonVisible(headsetPlugged);
        }
    }

    /**
     * Checked again here because this runs after the window, by which time auto crop may have
     * started; the listener is then reset and no button is sent.
     */
    private void dispatchButton(Context context, MediaButtonType type, boolean viaGui) {
        if (AppLog.autoCropRunning) {
            if (callback != null) {
                callback.reset();
            }
            return;
        }

        if (callback != null) {
            callback.setButtonState(type, viaGui);
        } else {
            broadcastButton(context, type);
        }
    }

    /**
     * Sends action "SkanApp.FILTER" with COMMAND 256 and the button's value as DATA through
     * LocalBroadcastManager, so only receivers inside this process get it.
     */
    private void broadcastButton(Context context, MediaButtonType type) {
        if (context == null) return;

        Intent intent = new Intent("SkanApp.FILTER");
        intent.putExtra("COMMAND", 256);
        intent.putExtra("DATA", type.getValue());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public boolean isHeadsetPlugged() {
        return headsetPlugged;
    }

    public void setCallback(MediaButtonListener callback) {
        this.callback = callback;
    }
}

package com.brivetia.skanappplus;

import android.content.Context;

/**
 * Surface for status text, dialogs, progress and navigation that other components report through.
 * getContext exposes an Android Context for resource and UI access.
 */
public interface MessageDisplay
{
    void setStatus(int status);

    void setStatusMessage(int type, String msg);

    void openDestination(DestinationType destination, int requestCode);

    void showError(String msg);

    void showDialog(String title, String title2);

    void showErrorCode(String title, int code);

    void setProgressVisible(boolean visible);

    void setProgressMessage(boolean indeterminate, String msg);

    void showAlert(boolean outsideDismiss, String title, String msg, int iconResId, Object obj);

    boolean isBusy();

    Context getContext();

    void setTitleRes(int resId);

    void setTitle(int resId, String title);

    void setSubtitle(String subtitle);

    void logEvent(String eventName, int eventId);

    void setOptionEnabled(boolean enabled, String optionId);

    void clearScreen();

    void showHint(String hint);

    void showPrompt(int promptResId, String prompt);

    void hideKeyboard();

    void showWarning(int warningResId, String warning);

    void finishActivity();

    void showInfo(int infoResId, String info);

    void reloadView();
}

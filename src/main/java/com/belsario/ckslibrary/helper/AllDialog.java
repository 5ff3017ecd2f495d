/*
 * Wraps AlertDialog so that callers supply only the two button actions, through an anonymous
 * subclass. Button labels start as the platform OK and Cancel strings. The setters only take
 * effect if called before a dialog is shown, because builder reads the fields at that moment.
 */
package com.belsario.ckslibrary.helper;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * 共用的訊息視窗：子類別決定「確定」與「取消」按下後要做的事。
 */
public abstract class AllDialog {
    private final Context context;
    private String btnOKText;
    private String btnCancelText;

    public AllDialog(Context context) {
        this.context = context;
        btnOKText = context.getString(android.R.string.ok);
        btnCancelText = context.getString(android.R.string.cancel);
    }

    protected abstract void clickOk();

    protected abstract void clickCancel();

    public void setBtnOKText(String text) {
        btnOKText = text;
    }

    public void setBtnCancelText(String text) {
        btnCancelText = text;
    }

    //只有「確定」按鈕
    public void messageDialog(String title, String message) {
        // No negative button is added here, so clickCancel is never reached from this dialog.
        builder(title, message).show();
    }

    //「確定」與「取消」按鈕
    public void messageDialogWithCancel(String title, String message) {
        builder(title, message)
                .setNegativeButton(btnCancelText, (dialog, which) -> clickCancel())
                .show();
    }

    /**
     * Shared base for both dialog kinds: title, message, and a positive button wired to clickOk;
     * messageDialogWithCancel adds the negative button on top of it.
     */
    private AlertDialog.Builder builder(String title, String message) {
        // The dialog can only be left through its buttons.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(btnOKText, (dialog, which) -> clickOk());
    }
}

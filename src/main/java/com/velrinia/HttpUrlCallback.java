package com.velrinia;

import dialogs.TransparentDialog;

import java.lang.ref.WeakReference;

// Completion callback of cloud calls; carries the progress dialog to close when done
public abstract class HttpUrlCallback {

    private WeakReference<TransparentDialog> transparentDialogWeakReference = null;

    public abstract void onCompletion(HttpStatusObject statusObject);

    public WeakReference<TransparentDialog> getTransparentDialogWeakReference() {
        return transparentDialogWeakReference;
    }

    public void setTransparentDialogWeakReference(WeakReference<TransparentDialog> transparentDialogWeakReference) {
        this.transparentDialogWeakReference = transparentDialogWeakReference;
    }
}

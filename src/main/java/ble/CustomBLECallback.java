/*
 * Abstract completion callback for BLE operations. Subclasses implement onCompletion to receive
 * the BLEStatusObject result, and the callback may carry a TransparentDialog held only weakly, so
 * the callback does not keep the dialog alive.
 */
package ble;

import dialogs.TransparentDialog;

import java.lang.ref.WeakReference;

public abstract class CustomBLECallback
{
    private WeakReference<TransparentDialog> transparentDialogWeakReference = null;


    public abstract void onCompletion(BLEStatusObject obj);

    public CustomBLECallback(TransparentDialog dialog)
    {
        // A null dialog leaves the reference null instead of wrapping null.
        if (null !=  dialog) {
            transparentDialogWeakReference = new WeakReference<TransparentDialog>(dialog);
        }
    }

    public CustomBLECallback ()
    {
    }

    public WeakReference<TransparentDialog> getTransparentDialogWeakReference() {
        return transparentDialogWeakReference;
    }

    public void setTransparentDialogWeakReference(WeakReference<TransparentDialog> transparentDialogWeakReference) {
        this.transparentDialogWeakReference = transparentDialogWeakReference;
    }
}

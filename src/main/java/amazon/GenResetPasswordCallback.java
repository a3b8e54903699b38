/*
 * Abstract carrier that passes the Cognito forgot-password handler and continuation from the
 * request step to the screen that completes it, and can hold a weak reference to a wait dialog.
 * ForgotPasswordActivity reads the handler and continuation from the instance held by
 * ResetPasswordManager. Subclasses supply onCompletion, which receives a status and message; the
 * activity treats status 0 as success.
 */
package amazon;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;

import dialogs.TransparentDialog;

import java.lang.ref.WeakReference;

public abstract class GenResetPasswordCallback {

    /**
     * A weak reference does not keep the dialog alive, so get() can return null after the dialog
     * is garbage-collected.
     */
    private WeakReference<TransparentDialog> transparentDialogWeakReference = null;
    ForgotPasswordHandler forgotPasswordHandler = null;
    ForgotPasswordContinuation forgotPasswordContinuation = null;

    public GenResetPasswordCallback() {

    }

    public GenResetPasswordCallback(TransparentDialog transparentDialog) {
        // A null dialog leaves the reference null instead of wrapping null.
        if (transparentDialog != null) {
            transparentDialogWeakReference = new WeakReference<TransparentDialog>(transparentDialog);
        }
    }

    public ForgotPasswordHandler getForgotPasswordHandler() {
        return forgotPasswordHandler;
    }

    public void setForgotPasswordHandler(ForgotPasswordHandler forgotPasswordHandler) {
        this.forgotPasswordHandler = forgotPasswordHandler;
    }

    public ForgotPasswordContinuation getForgotPasswordContinuation() {
        return forgotPasswordContinuation;
    }

    public void setForgotPasswordContinuation(ForgotPasswordContinuation forgotPasswordContinuation) {
        this.forgotPasswordContinuation = forgotPasswordContinuation;
    }

    public WeakReference<TransparentDialog> getTransparentDialogWeakReference() {
        return transparentDialogWeakReference;
    }

    public void setTransparentDialogWeakReference(WeakReference<TransparentDialog> transparentDialogWeakReference) {
        this.transparentDialogWeakReference = transparentDialogWeakReference;
    }

    /**
     * Called with the outcome; the status and message meanings are left to the subclass and its
     * caller.
     */
    public abstract void onCompletion(int status, String message);
}

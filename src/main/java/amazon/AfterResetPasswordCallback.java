/*
 * Holds the state of one Cognito forgot-password flow for code that reports its end through
 * onCompletion: the ForgotPasswordHandler, the ForgotPasswordContinuation and a weak reference to
 * a TransparentDialog. Subclasses supply onCompletion, which receives a result code and a message;
 * the other members only store and return what callers set.
 */
package amazon;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;

import dialogs.TransparentDialog;

import java.lang.ref.WeakReference;

public abstract  class AfterResetPasswordCallback {
    /**
     * Weak so that holding this callback does not keep the dialog alive; the reference itself may
     * be null, and get() may return null once the dialog is collected, so both need checking.
     */
    private WeakReference<TransparentDialog> dialogWeakReference = null;
    ForgotPasswordHandler forgotPasswordHandler = null;
    ForgotPasswordContinuation forgotPasswordContinuation = null;



    public AfterResetPasswordCallback() {
    }

    /**
     * A null dialog leaves the reference null instead of wrapping null.
     */
    public AfterResetPasswordCallback( TransparentDialog transparentDialog) {
        if(transparentDialog != null) {
            this.dialogWeakReference = new WeakReference<>(transparentDialog);
        }
    }

    public ForgotPasswordContinuation getForgotPasswordContinuation() {
        return forgotPasswordContinuation;
    }

    public void setForgotPasswordContinuation(ForgotPasswordContinuation forgotPasswordContinuation) {
        this.forgotPasswordContinuation = forgotPasswordContinuation;
    }

    public ForgotPasswordHandler getForgotPasswordHandler() {
        return forgotPasswordHandler;
    }

    public void setForgotPasswordHandler(ForgotPasswordHandler forgotPasswordHandler) {
        this.forgotPasswordHandler = forgotPasswordHandler;
    }

    public WeakReference<TransparentDialog> getTransparentDialogWeakReference() {
        return dialogWeakReference;
    }

    public void setTransparentDialogWeakReference(WeakReference<TransparentDialog> dialogWeakReference) {
        this.dialogWeakReference = dialogWeakReference;
    }

    /**
     * Subclasses decide how result and message are shown or acted on.
     */
    public abstract void onCompletion(int result, String message);
}

/*
 * Adapts a Cognito ForgotPasswordHandler to two app callbacks. GenResetPasswordCallback hears when
 * a reset code has been sent and receives the continuation needed to submit the new password;
 * AfterResetPasswordCallback hears the final result. Each callback gets a status, 0 for success or
 * -1 for failure, with a message looked up through the stored Context. Callbacks are read from
 * their fields when an event fires, so they can be set after construction. A static field holds
 * one shared manager that code can set and fetch.
 */
package amazon;

import android.content.Context;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.services.cognitoidentityprovider.model.CodeDeliveryFailureException;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.InternalErrorException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidPasswordException;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.TooManyRequestsException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.velrinia.R;

public class ResetPasswordManager {
    private ForgotPasswordContinuation forgotPasswordContinuation;
    ForgotPasswordHandler forgotPasswordHandler = null;
    GenResetPasswordCallback genResetPasswordCallback = null;
    AfterResetPasswordCallback afterResetPasswordCallback = null;
    Context context = null;
    String userName = null;

    /**
     * The context is only used for string resources, so it must stay usable for as long as Cognito
     * may call the handler.
     */
    public ResetPasswordManager(Context context) {
        this.context = context;
        this.forgotPasswordHandler = getForgotPasswordHandler();
    }

    /**
     * Only the static setter assigns this; the constructor does not register itself, so the getter
     * returns null until setResetPasswordManager is called.
     */
    static ResetPasswordManager resetPasswordManager = null;

    public static ResetPasswordManager getResetPasswordManager() {
        return resetPasswordManager;
    }
    public static void setResetPasswordManager(ResetPasswordManager mgr) {resetPasswordManager = mgr;};

    public GenResetPasswordCallback getGenResetPasswordCallback() {
        return genResetPasswordCallback;
    }

    public void setGenResetPasswordCallback(GenResetPasswordCallback genResetPasswordCallback) {

        this.genResetPasswordCallback = genResetPasswordCallback;
    }

    public AfterResetPasswordCallback getAfterResetPasswordCallback() {
        return afterResetPasswordCallback;
    }

    public void setAfterResetPasswordCallback(AfterResetPasswordCallback afterResetPasswordCallback) {
        this.afterResetPasswordCallback = afterResetPasswordCallback;
    }

    /**
     * Builds a new handler on every call and replaces the stored one, so each call returns a
     * different object.
     */
    public ForgotPasswordHandler getForgotPasswordHandler () {
        forgotPasswordHandler = new ForgotPasswordHandler() {
            @Override
            public void onSuccess() {
                // Show success message
                if(afterResetPasswordCallback!=null) {
                    // Status 0 means the password was changed; nothing is reported if no
                    // AfterResetPasswordCallback has been set yet.
                    afterResetPasswordCallback.onCompletion(0,context.getResources().getString(R.string.password_changed_successfully));
                }
            }

            @Override
            public void getResetCode(final ForgotPasswordContinuation forgotPasswordContinuation) {
                // A non-null continuation means a code was delivered. It is handed to the callback
                // before onCompletion, so the callback already holds it when asked to continue.
                if(forgotPasswordContinuation!=null) {
                    if(genResetPasswordCallback !=null) {
                        genResetPasswordCallback.setForgotPasswordContinuation(forgotPasswordContinuation);
                        genResetPasswordCallback.onCompletion(0,context.getResources().getString(R.string.an_authentication_code_was_sent_to_your_email_address));
                    }
                    Log.d("","An authentication code was sent to your email address.");
                } else {
                    Log.d("", "Enter your email address");
                    if(genResetPasswordCallback!=null) {
                        // A null continuation is reported as a failure (-1) asking for the email
                        // address.
                        genResetPasswordCallback.onCompletion(-1,context.getResources().getString(R.string.enter_your_email_address));
                    }
                }
            }
            // Rethrows the exception so the catch clauses choose the message by type. An
            // InvalidParameterException is split further by its server text: the "no
            // registered/verified email or phone_number" case gets its own message, while other
            // parameter errors share the fallback that any unlisted type also gets.
            String GetLocalizedExceptionMessage(Exception e) {
                String msg = null;
                String logString = "";
                try {
                    throw e;
                }
                catch (InvalidPasswordException invalidPwdEx) {
                    Log.d(logString,"InvalidPasswordException");
                    msg = context.getResources().getString(R.string.invalid_password_format);
                } catch (CodeDeliveryFailureException e1) {
                    Log.d(logString,"CodeDeliveryFailureException");
                    msg = context.getResources().getString(R.string.code_delivery_failure_exception );
                } catch (TooManyRequestsException e1) {
                    Log.d(logString,"TooManyRequestsException");
                    msg = context.getResources().getString(R.string.too_many_reset_pwd_request );
                } catch (UserNotFoundException e1) {
                    Log.d(logString,"UserNotFoundException");
                    msg = context.getResources().getString(R.string.reset_pwd_invalid_email);
                } catch(NotAuthorizedException e1) {
                    Log.d(logString,"NotAuthorizedException");
                    msg = context.getResources().getString(R.string.Not_Authorized_Exception);
                } catch(LimitExceededException e1) {
                    Log.d(logString,"LimitExceededException");
                    msg = context.getResources().getString(R.string.attempt_limit_exceeded);
                } catch(InternalErrorException internalErrorException) {
                    Log.d(logString,"InternalErrorException");
                    msg = context.getResources().getString(R.string.Internal_Error_occurred);
                } catch(CodeMismatchException e1) {
                    Log.d(logString,"CodeMismatchException");
                    msg = context.getResources().getString(R.string.auth_code_mismatch);
                } catch(InvalidParameterException invalidParamEx) {
                    String retMsg = invalidParamEx.getLocalizedMessage();
                    if( retMsg.contains("Cannot reset password for the user as there is no registered/verified email or phone_number")) {
                        msg = context.getResources().getString(R.string.user_not_registered_or_verified);
                    } else {
                        msg = context.getResources().getString(R.string.Please_confirm_user_id);
                    }

                } catch(Exception e1) {
                    Log.d(logString,"Generic Exception");
                    msg = context.getResources().getString(R.string.Please_confirm_user_id);
                }
                return msg;
            }
            @Override
            public void onFailure(Exception e) {
                String msg = GetLocalizedExceptionMessage(e);
                if(afterResetPasswordCallback!=null) {
                    afterResetPasswordCallback.onCompletion(-1,msg);
                }
                else if(genResetPasswordCallback!=null) {
                    genResetPasswordCallback.onCompletion(-1,msg);
                }
            }
        };

        return forgotPasswordHandler;
    }
}

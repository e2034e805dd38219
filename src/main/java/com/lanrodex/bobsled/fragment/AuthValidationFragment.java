/*
 * A view-less helper fragment that checks sign-in input and reports problems through one modal
 * alert or through toasts. A screen gets it by tag from its FragmentManager and calls the validate
 * methods, each of which shows an alert and returns false at the first rule that fails. Every
 * showAlert overload ends in the five-String version. That version dismisses any alert still on
 * screen before it builds a new one, so only the alert held in mAlert is visible, and onDestroy
 * dismisses it. Exceptions are turned into a title and message chosen by their code.
 */
package com.lanrodex.bobsled.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.auth.AuthException;
import com.lanrodex.bobsled.widget.CustomAlert;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthValidationFragment extends Fragment {
    
    /**
     * The bound is inclusive: a password of exactly 6 characters passes and one of 5 fails. The
     * value is also the format argument of the short-password message.
     */
    public static final int MIN_PASSWORD_LEN = 6;
    
    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                     "\\@" +
                     "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                     "(" +
                     "\\." +
                     "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                     ")+");

    /**
     * The alert now showing or last shown; each showAlert call replaces it and onDestroy clears
     * it.
     */
    private CustomAlert mAlert;
    
    public static AuthValidationFragment findOrCreateActionFragment(FragmentManager fm, String tag) {

        // The caller's tag is prefixed with this class name so it cannot clash with other tags in
        // the same manager; a repeated tag returns the existing instance.
        String fmTag = AuthValidationFragment.class.getName() + "." + tag;
        
        AuthValidationFragment f = (AuthValidationFragment) fm.findFragmentByTag(fmTag);
        if (f == null) {
            f = new AuthValidationFragment();
            // The fragment is added with no container, so it has no view. commit() schedules the
            // add rather than running it at once.
            fm.beginTransaction().add(f, fmTag).commit();
        }
        
        return f;
    }
    
    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from outliving the fragment and its activity.
        if (mAlert != null && mAlert.isShowing()) {
            mAlert.dismiss();
        }
        
        mAlert = null;
        
        super.onDestroy();
    }
    
    /**
     * In the resource-ID overloads an ID that is not positive, such as 0, leaves that text null,
     * and the String overload then skips it. When no button is given, the positive button reads
     * the try-again string and there is no negative button.
     */
    public void showAlert(int titleResId, int messageResId) {
        showAlert(titleResId, messageResId, R.string.try_again_title, 0, null);
    }
    
    public void showAlert(int titleResId, int messageResId, int posBtnResId) {
        showAlert(titleResId, messageResId, posBtnResId, 0, null);
    }

    public void showAlert(int titleResId, int messageResId, int posBtnResId, int negBtnResId) {
        showAlert(titleResId, messageResId, posBtnResId, negBtnResId, null);
    }

    public void showAlert(int titleResId, int messageResId, int posBtnResId, int negBtnResId,
            CustomAlert.OnButtonEvent listner) {
        String title = null;
        String message = null;
        String posBtnText = null;
        String negBtnText = null;
        
        if (titleResId > 0) {
            title =getString(titleResId);
        }
        
        if (messageResId > 0) {
            message = getString(messageResId);
        }
        
        if (posBtnResId > 0) {
            posBtnText = getString(posBtnResId);
        }
        
        if (negBtnResId > 0) {
            negBtnText = getString(negBtnResId);
        }
        
        showAlert(title, message, posBtnText, negBtnText, listner);
    }
    
    /**
     * Uses the same default as the two-ID overload: the positive button gets the try-again string.
     */
    public void showAlert(String title, String message) {
        showAlert(title, message, getString(R.string.try_again_title), null, null);
    }
    
    public void showAlert(String title, String message, String posBtnText) {
        showAlert(title, message, posBtnText, null, null);
    }
    
    public void showAlert(String title, String message, String posBtnText, String negBtnText) {
        showAlert(title, message, posBtnText, negBtnText, null);
    }
    
    public void showAlert(String title, String message, String posBtnText, String negBtnText,
            CustomAlert.OnButtonEvent listner) {
        // Dismissing a showing alert before building the next one makes repeated failures replace
        // the dialog instead of stacking up.
        if (mAlert != null && mAlert.isShowing()) {
            mAlert.dismiss();
        }
        mAlert = new CustomAlert(getActivity());
        mAlert.setTitle(title);
        mAlert.setMessage(message);
        mAlert.setCancelable(false);
        
        // A null button text is skipped, which leaves that button's setting on the alert
        // untouched.
        if (posBtnText != null) {
            mAlert.setPositiveBtnText(posBtnText);
        }
        
        if (negBtnText != null) {
            mAlert.setNegativeBtnText(negBtnText);
        }
        
        mAlert.setOnButtonEvent(listner);
        mAlert.show();
    }
    
    public void showAuthExceptionAlert(AuthException ex) {
        String title = null;
        String message;
        // Each listed code picks a title and message pair. Codes 6 and 7 share the
        // confirmation-mismatch strings, and any code not listed gets the same strings as 65537.
        switch (ex.getCode()) {
            case 2:
                title = getString(R.string.email_invalid_alert_title);
                message = getString(R.string.email_invalid_alert_message);
                break;
            case 3:
                title = getString(R.string.email_taken_title);
                message = getString(R.string.email_taken_message);
                break;
            case 4:
                title = getString(R.string.email_notfound_alert_title);
                message = getString(R.string.email_notfound_alert_message);
                break;
            case 5:
                title = getString(R.string.user_not_logged_in_title);
                message = getString(R.string.user_not_logged_in_message);
                break;
            case 6:
                title = getString(R.string.confirmation_code_mismatched_title);
                message = getString(R.string.confirmation_code_mismatched_message);
                break;
            case 7:
                title = getString(R.string.confirmation_code_mismatched_title);
                message = getString(R.string.confirmation_code_mismatched_message);
                break;
            case 8:
                title = getString(R.string.authorization_failed_alert_title);
                message = getString(R.string.authorization_failed_alert_message);
                break;
            case 1:
                title = getString(R.string.communication_error_title);
                message = getString(R.string.communication_request_id_is_invalid);
                break;
            case 9:
                title = getString(R.string.communication_error_title);
                message = getString(R.string.communication_too_many_attempts);
                break;
            case 10:
                title = getString(R.string.communication_error_title);
                message = getString(R.string.communication_operation_is_not_allowed);
                break;
            case 11:
                title = getString(R.string.communication_error_title);
                message = getString(R.string.communication_operation_not_supported);
                break;
            case 65537:
                title = getString(R.string.communication_error_title);
                message = getString(R.string.communication_operation_unexpected_response);
                break;
            case 65538:
                title = getString(R.string.communication_error_title);
                message = getString(R.string.communication_operation_failed);
                break;
            default:
                title = getString(R.string.communication_error_title);
                message = getString(R.string.communication_operation_unexpected_response);
        }
        
        showAlert(title, message);
    }

    /**
     * Every throwable that is not an AuthException gets the generic communication-failure title
     * and message.
     */
    public void showExceptionAlert(Throwable ex) {
        if (ex instanceof AuthException) {
            showAuthExceptionAlert((AuthException) ex);
        } else {
            showAlert(R.string.communication_error_title, R.string.communication_operation_failed);
        }
    }
    
    /**
     * Uses the activity as context, and getActivity() is null once the fragment is detached.
     */
    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }
    
    public void showToast(int messageResId) {
        showToast(getString(messageResId));
    }
    
    public void showCancelledByUserToast() {
        showToast(R.string.toast_cancelled_by_user);
    }
    
    /**
     * TextUtils.isEmpty treats both null and "" as empty. Empty and malformed addresses each get
     * their own alert, and only a full pattern match returns true.
     */
    public boolean validateEmail(String email) {
        boolean valid = false;
        
        if (TextUtils.isEmpty(email)) {
            showAlert(R.string.email_empty_alert_title, R.string.email_empty_alert_message);
        } else {
            Matcher emailMatcher = EMAIL_ADDRESS_PATTERN.matcher(email);
            if (!emailMatcher.matches()) {
                showAlert(R.string.email_invalid_alert_title, R.string.email_invalid_alert_message);
            } else {
                valid = true;
            }
        }
        
        return valid;
    }
    
    public boolean validatePassword(String password) {
        boolean valid = false;
        
        if (TextUtils.isEmpty(password)) {
            
            showAlert(R.string.password_empty_alert_title, R.string.password_empty_alert_message);
            
        } else if (password.length() < MIN_PASSWORD_LEN) {
            
            // The message resource is formatted with MIN_PASSWORD_LEN. For example, a 4-character
            // password shows the short-password alert with 6 filled in.
            showAlert(getString(R.string.password_short_alert_title), getString(
                    R.string.password_short_alert_message, MIN_PASSWORD_LEN));
            
        } else {
            valid = true;
        }
        
        return valid;
    }
    
    /**
     * Only the first password is checked for emptiness. An empty or null confirmation then fails
     * the equals test, so "secret1" against "" shows the mismatch alert.
     */
    public boolean validatePasswordConfirmation(String password, String confirmedPassword) {
        boolean valid = false;
        
        if (TextUtils.isEmpty(password)) {
            
            showAlert(R.string.password_empty_alert_title, R.string.password_empty_alert_message);
            
        } else if (!password.equals(confirmedPassword)) {
            
            showAlert(getString(R.string.password_confirmation_mismatched_alert_title),
                    getString(R.string.password_confirmation_mismatched_alert_message));
            
        } else {
            valid = true;
        }
        
        return valid;
    }
    
    /**
     * && stops early: a bad email shows its alert and the password is never checked, so each call
     * shows at most one alert.
     */
    public boolean validateCredentials(String email, String password) {
        return validateEmail(email) && validatePassword(password);
    }
}

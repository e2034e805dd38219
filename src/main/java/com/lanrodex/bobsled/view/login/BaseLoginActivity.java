/*
 * Base for login screens. It forwards alerts, toasts and input validation to an
 * AuthValidationFragment that onCreate looks up or creates. Every helper except hideKeyboard uses
 * mValidationFragment. Subclasses must call super.onCreate before calling any of them, or the
 * field is still null. The overloads only pass their arguments through, so any defaults for
 * omitted buttons or listeners are decided by the fragment.
 */
package com.lanrodex.bobsled.view.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lanrodex.bobsled.auth.AuthException;
import com.lanrodex.bobsled.fragment.AuthValidationFragment;
import com.lanrodex.bobsled.widget.CustomAlert;

public class BaseLoginActivity extends FragmentActivity {
	private AuthValidationFragment mValidationFragment ;
	  @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        FragmentManager fm = getSupportFragmentManager();
	        // The key is the runtime subclass's name, so each login screen gets its own fragment.
	        // For example, ChangePasswordActivity uses its fully qualified class name.
	        mValidationFragment = AuthValidationFragment.findOrCreateActionFragment(fm, getClass().getName());
	      }
	  
	  
	  protected void hideKeyboard()
	    {
	        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        View view = getCurrentFocus();
	        // With no focused view there is no window token to use, and the call is skipped.
	        if (view != null)
	            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }

	    protected void showAlert(int titleResId, int messageResId) {
	    	mValidationFragment.showAlert(titleResId, messageResId);
	    }
	    
	    protected void showAlert(int titleResId, int messageResId, int positiveResId) {
	    	mValidationFragment.showAlert(titleResId, messageResId, positiveResId);
	    }
	    
	    /**
	     * Takes resource ids for the positive and negative button labels.
	     */
	    protected void showAlert(int titleResId, int messageResId, int positiveResId, int negativeResId) {
	    	mValidationFragment.showAlert(titleResId, messageResId, positiveResId, negativeResId);
	    }
	    
	    protected void showAlert(int titleResId, int messageResId, int positiveResId, int negativeResId, CustomAlert.OnButtonEvent listner) {
	    	// ChangePasswordActivity calls this with a negative id of 0 and, for its failure
	    	// alert, a null listener.
	    	mValidationFragment.showAlert(titleResId, messageResId, positiveResId, negativeResId, listner);
	    }
	    
	    protected void showAlert(String title, String message) {
	    	mValidationFragment.showAlert(title, message);
	    }
	    
	    protected void showAlert(String title, String message, String positiveText) {
	    	mValidationFragment.showAlert(title, message, positiveText);
	    }
	    
	    protected void showAlert(String title, String message, String positiveText, String negativeText) {
	    	mValidationFragment.showAlert(title, message, positiveText, negativeText);
	    }
	    
	    /**
	     * The String variants take literal text in place of resource ids.
	     */
	    protected void showAlert(String title, String message, String positiveText, String negativeText, CustomAlert.OnButtonEvent listner) {
	    	mValidationFragment.showAlert(title, message, positiveText, negativeText, listner);
	    }
	    
	    protected void showAuthExceptionAlert(AuthException ex) {
	    	 // This path is for authentication errors; showExceptionAlert handles any other
	    	 // Throwable.
	    	 mValidationFragment.showAuthExceptionAlert(ex);
	    }
	    
	    protected void showExceptionAlert(Throwable ex) {
	    	 mValidationFragment.showExceptionAlert(ex);
	    }
	    
	    protected void showToast(String message)
	    {
	    	 mValidationFragment.showToast(message);
	    }
	    
	    protected void showToast(int resId)
	    {
	    	 mValidationFragment.showToast(resId);
	    }
	    
	    protected void showCancelledByUserToast() {
	    	mValidationFragment.showCancelledByUserToast();
	    }
	    
	    protected boolean validateEmail(String email) {
	    	// Only the fragment's verdict is returned; any user-facing message on failure is left
	    	// to the fragment.
	    	return mValidationFragment.validateEmail(email);
	    }
	    
	    protected boolean validatePassword(String password) {
	    	return mValidationFragment.validatePassword(password);
	    }
	    
	    protected boolean validatePasswordConfirmation(String password, String confirmedPassword) {
	    	return mValidationFragment.validatePasswordConfirmation(password, confirmedPassword);
	    }
	    
	    protected boolean validateCredentials(String email, String password) {
	    	// ChangePasswordActivity chains this with validatePasswordConfirmation using &&, so
	    	// the confirmation is checked only when this returns true.
	    	return mValidationFragment.validateCredentials(email, password);
	    }
}

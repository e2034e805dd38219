/*
 * Carries a new password and billing info for an email account update. Either may be null, and
 * HttpAuthEmailUpdatableInfoCreator then leaves that parameter out of the request.
 */
package com.lanrodex.bobsled.auth.email;

import com.lanrodex.bobsled.auth.AuthUpdatableInfo;

public class EmailAuthUpdatableInfo implements AuthUpdatableInfo {

    private final String mPassword;
    private final String mBillingInfo;
    public static final String REALM = "realm.email";

    public EmailAuthUpdatableInfo(String password, String billingInfo) {
        mPassword = password;
        mBillingInfo = billingInfo;
    }

    @Override
    public String getRealm() {
        return REALM;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getBillingInfo() {
        return mBillingInfo;
    }
}

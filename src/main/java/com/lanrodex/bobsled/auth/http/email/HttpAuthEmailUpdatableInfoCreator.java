/*
 * Encodes email update info as parameters, sending only the values that are set: the password
 * under "pwd" and the billing info under "isb".
 */
package com.lanrodex.bobsled.auth.http.email;

import com.lanrodex.bobsled.auth.AuthUpdatableInfo;
import com.lanrodex.bobsled.auth.email.EmailAuthUpdatableInfo;
import com.lanrodex.bobsled.auth.http.HttpAuthUpdatableInfoCreator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpAuthEmailUpdatableInfoCreator implements HttpAuthUpdatableInfoCreator {
    @Override
    public List<NameValuePair> httpAuthInfoForUpdatableInfo(AuthUpdatableInfo info) {
        // Throws ClassCastException for any info that is not EmailAuthUpdatableInfo.
        EmailAuthUpdatableInfo emailInfo = (EmailAuthUpdatableInfo) info;

        List<NameValuePair> result = new ArrayList<NameValuePair>(2);
        // Null values are skipped, so the list holds zero, one or two pairs; with password "p" and
        // null billing info it is just pwd=p.
        if (emailInfo.getPassword() != null) {
            result.add(new BasicNameValuePair("pwd", emailInfo.getPassword()));
        }
        if (emailInfo.getBillingInfo() != null) {
            result.add(new BasicNameValuePair("isb", emailInfo.getBillingInfo()));
        }
        return result;
    }

}

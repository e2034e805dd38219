/*
 * Encodes email credentials as ns=Email, uid and apwd; only the password's name differs from
 * HttpAuthEmailCredentialsInfoCreator.
 */
package com.lanrodex.bobsled.auth.http.email;

import com.lanrodex.bobsled.auth.AuthCredentials;
import com.lanrodex.bobsled.auth.email.EmailAuthCredentials;
import com.lanrodex.bobsled.auth.http.HttpAuthCredentialsInfoCreator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpAuthEmailUpdatableCredentialsInfoCreator implements HttpAuthCredentialsInfoCreator {
    @Override
    public List<NameValuePair> httpAuthInfoForCredentials(AuthCredentials creds) {
        // Throws ClassCastException for non-email credentials.
        EmailAuthCredentials emailCreds = (EmailAuthCredentials) creds;

        // The order is always ns, uid, apwd; a null email or password still yields its pair.
        List<NameValuePair> info = new ArrayList<NameValuePair>(3);
        info.add(new BasicNameValuePair("ns", "Email"));
        info.add(new BasicNameValuePair("uid", emailCreds.getEmail()));
        info.add(new BasicNameValuePair("apwd", emailCreds.getPassword()));

        return info;
    }
}

/*
 * Encodes email credentials with the address under "id" rather than "uid": ns=Email, id set to the
 * address and pwd set to the password.
 */
package com.lanrodex.bobsled.auth.http.email;

import com.lanrodex.bobsled.auth.AuthCredentials;
import com.lanrodex.bobsled.auth.email.EmailAuthCredentials;
import com.lanrodex.bobsled.auth.http.HttpAuthCredentialsInfoCreator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpAuthEmailNewCredentialsInfoCreator implements HttpAuthCredentialsInfoCreator {
    @Override
    public List<NameValuePair> httpAuthInfoForCredentials(AuthCredentials credentials) {
        // Throws ClassCastException for non-email credentials, so this creator must be chosen only
        // for the email realm.
        EmailAuthCredentials emailCredentials = (EmailAuthCredentials) credentials;

        // The order is always ns, id, pwd; a null email or password still yields its pair, with a
        // null value.
        List<NameValuePair> info = new ArrayList<NameValuePair>(3);
        info.add(new BasicNameValuePair("ns", "Email"));
        info.add(new BasicNameValuePair("id", emailCredentials.getEmail()));
        info.add(new BasicNameValuePair("pwd", emailCredentials.getPassword()));

        return info;
    }
}

/*
 * Encodes email credentials with a "p" prefix on every name, pns=Email, puid and ppwd, so none of
 * its names collide with the ns, uid and pwd set.
 */
package com.lanrodex.bobsled.auth.http.email;

import com.lanrodex.bobsled.auth.AuthCredentials;
import com.lanrodex.bobsled.auth.email.EmailAuthCredentials;
import com.lanrodex.bobsled.auth.http.HttpAuthCredentialsInfoCreator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpAuthEmailPrimaryCredentialsInfoCreator implements HttpAuthCredentialsInfoCreator {
    @Override
    public List<NameValuePair> httpAuthInfoForCredentials(AuthCredentials creds) {
        // Throws ClassCastException for non-email credentials.
        EmailAuthCredentials emailCredentials = (EmailAuthCredentials) creds;

        // The order is always pns, puid, ppwd; null values still yield their pairs.
        List<NameValuePair> info = new ArrayList<NameValuePair>(3);
        info.add(new BasicNameValuePair("pns", "Email"));
        info.add(new BasicNameValuePair("puid", emailCredentials.getEmail()));
        info.add(new BasicNameValuePair("ppwd", emailCredentials.getPassword()));

        return info;
    }
}
